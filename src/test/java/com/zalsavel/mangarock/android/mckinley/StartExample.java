/*
 * A host drives the app from outside, with system properties deciding what runs, and each part
 * runs only when its properties are set. Push extras go to Host.deliverPush, then every resulting
 * notification is printed and tapped, and the first screen the taps open is built and its texts
 * listed. A page folder goes to Host.openViewer; the model is printed after opening and after each
 * replayed tap, then a Host.shot screenshot is saved as PNG.
 */
package com.zalsavel.mangarock.android.mckinley;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.MediaItem;

/**
 * The start example (see README): does the host's part only. Every system property "push.NAME"
 * becomes an extra NAME of one push that is delivered to the app; "pages" names a folder of page
 * images that the viewer opens (with "start", "forward", "tap" and "out").
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void run() throws Exception {
		Bundle extras = new Bundle();
		for (String name : System.getProperties().stringPropertyNames()) {
			// push.server is skipped, so it never reaches the bundle. substring(5) drops the five
			// characters of "push.", so push.title becomes the extra title.
			if (name.startsWith("push.") && !name.equals("push.server")) {
				extras.putString(name.substring(5), System.getProperty(name));
			}
		}
		// With no push properties nothing is delivered, so a run given only pages never touches
		// notifications.
		if (!extras.isEmpty()) {
			push(extras);
		}
		if (System.getProperty("pages") != null) {
			view(new File(System.getProperty("pages")));
		}
	}

	private void push(Bundle extras) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// A device has an id of its own; Robolectric's has none until one is given.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
		System.out.println("push: " + extras);
		Host.deliverPush(extras);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		// Robolectric's shadow keeps every notification posted so far. Each one's tap is sent in
		// turn, so several starts may queue, and only the first of them is opened below.
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE) + " | "
					+ notification.extras.getCharSequence(Notification.EXTRA_TEXT));
			// getSavedIntent reads the intent inside the PendingIntent without sending it, so it
			// can be printed before send fires it.
			Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
			System.out.println("its tap fires: " + tap + " " + tap.getExtras());
			notification.contentIntent.send();
		}
		// getNextStartedActivity takes the earliest queued start off the queue, or gives null when
		// the taps started nothing.
		Intent opened = shadowOf(app).getNextStartedActivity();
		if (opened == null) {
			System.out.println("no screen opened");
		} else if (opened.getComponent() == null) {
			// An intent with no component names no class to build, so only its action and data are
			// shown.
			System.out.println("opened: " + opened.getAction() + " of " + opened.getData());
		} else {
			// asSubclass throws ClassCastException when the named class is not an Activity.
			Class<? extends Activity> screen = Class.forName(opened.getComponent().getClassName())
					.asSubclass(Activity.class);
			// setup takes the activity through create, start and resume so its views exist, and
			// passing opened makes getIntent return the tapped intent.
			Activity activity = Robolectric.buildActivity(screen, opened).setup().get();
			System.out.println("opened: " + screen.getSimpleName() + " showing " + texts(
					activity.findViewById(android.R.id.content), new ArrayList<String>()));
		}
	}

	/**
	 * Walks the tree depth first and adds each TextView's text to the given list in child order,
	 * buttons included since they extend TextView, then returns that same list. Leaf views of
	 * other kinds add nothing.
	 */
	private static List<String> texts(View view, List<String> texts) {
		if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), texts);
			}
		}
		return texts;
	}

	private void view(File folder) throws Exception {
		// list gives null for a folder that does not exist, and the sort then throws.
		String[] names = folder.list();
		// Names sort as strings, so p10.png comes before p2.png, and this is the page order the
		// viewer gets.
		Arrays.sort(names);
		List<String> paths = new ArrayList<String>();
		for (String name : names) {
			paths.add(new File(folder, name).getAbsolutePath());
		}
		// start falls back to 0 when unset or not a number. forward is true for every value except
		// exactly false, so FALSE still reads forward.
		PhotoViewer viewer = Host.openViewer(paths, Arrays.asList(names), Integer.getInteger("start", 0),
				!"false".equals(System.getProperty("forward"))).get();
		printViewer(viewer);
		String taps = System.getProperty("tap", "");
		// An empty tap list gives no taps. Any side other than left taps the right half, so left,x
		// taps left and then right.
		for (String side : taps.isEmpty() ? new String[0] : taps.split(",")) {
			Host.tap(viewer, !"left".equals(side));
			System.out.println("tap " + side);
			printViewer(viewer);
		}
		Bitmap shot = Host.shot(viewer);
		// The folder of out must already exist, or FileOutputStream throws FileNotFoundException.
		File out = new File(System.getProperty("out", "target/viewer.png")).getAbsoluteFile();
		try (FileOutputStream stream = new FileOutputStream(out)) {
			// PNG is lossless, so the quality argument has no effect.
			shot.compress(Bitmap.CompressFormat.PNG, 100, stream);
		}
		System.out.println("view saved as " + out);
	}

	private static void printViewer(PhotoViewer viewer) {
		// The item at offset 0 is the current one and is null on an empty model. The printed count
		// includes ads.
		MediaItem current = viewer.getModel().getItemAtOffset(0);
		System.out.println("title: " + viewer.getTitle() + "; items with ads: " + viewer.getModel().getCount()
				+ "; current item: " + (current == null ? "none" : current.getId()) + " of "
				+ viewer.getModel().getImageWidth() + "x" + viewer.getModel().getImageHeight());
	}
}
