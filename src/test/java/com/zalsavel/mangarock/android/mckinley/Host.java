/*
 * Plays the system's part under Robolectric. Pushes go out as broadcasts, and the service the
 * receiver asks for is run by hand. The viewer is opened through an ActivityController, and taps
 * and screenshots go through its root view. Every helper ends with settle, so it returns with the
 * app at rest.
 */
package com.zalsavel.mangarock.android.mckinley;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.zalsavel.mangarock.android.mckinley.gcm.GcmIntentService;
import com.zalsavel.mangarock.android.viewer.app.PhotoViewer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import unnamed.PhotoSetState;

/**
 * Does what Android does for the app: delivers broadcasts, runs the services they start, and opens
 * the viewer.
 */
public class Host {

	/**
	 * Broadcasts a push with the given extras and runs the service that the receiver starts.
	 */
	public static void deliverPush(Bundle extras) {
		Application app = RuntimeEnvironment.getApplication();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.putExtras(extras);
		app.sendBroadcast(push);
		// Runs the receiver. Robolectric only records the startService call, which is picked up
		// next.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// When the receiver starts nothing, the push ends here.
		if (started != null) {
			Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
			settle();
		}
	}

	public static ActivityController<PhotoViewer> openViewer(List<String> paths, List<String> titles, int start,
			boolean forward) {
		PhotoSetState state = new PhotoSetState(1, "pages", "", paths, titles, start, System.currentTimeMillis(),
				paths.size(), 0, forward, 1);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PhotoViewer.class);
		intent.putExtra("photo-set", state);
		// setup() takes the activity through create, start and resume, so the model is resumed
		// before settle lets its decodes finish.
		ActivityController<PhotoViewer> controller = Robolectric.buildActivity(PhotoViewer.class, intent).setup();
		settle();
		return controller;
	}

	/**
	 * Taps the viewer's view in its right or left half, then lets the work that follows run.
	 */
	public static void tap(PhotoViewer viewer, boolean rightHalf) {
		View view = viewer.getRoot();
		float x = rightHalf ? view.getWidth() * 0.75f : view.getWidth() * 0.25f;
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
		// DOWN then UP at the same spot, since PhotoViewer acts only on UP.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 10, 0));
		settle();
	}

	/**
	 * What the viewer's view draws.
	 */
	public static Bitmap shot(PhotoViewer viewer) {
		View view = viewer.getRoot();
		// The view must be laid out, as createBitmap throws for a zero width or height.
		Bitmap shot = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(shot));
		return shot;
	}

	/**
	 * Lets every looper and the decode workers run until all has been quiet for a while.
	 */
	public static void settle() {
		// Stops after 10 quiet passes in a row with 20 ms sleeps, so at least 200 ms. That gives
		// decode workers on real threads time to post their results.
		for (int quiet = 0; quiet < 10;) {
			boolean ran = false;
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				ShadowLooper shadow = shadowOf(looper);
				// Checked before idling, so any pending message resets the quiet count.
				ran |= !shadow.isIdle();
				shadow.idle();
			}
			quiet = ran ? 0 : quiet + 1;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
