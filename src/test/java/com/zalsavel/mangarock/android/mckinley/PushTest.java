/*
 * Tests the push path under Robolectric. A broadcast reaches the receiver, and the service it
 * starts must release the wake lock. It must post at most one notification, whose tap opens the
 * screen the push type names, or for rich pushes open the message screen at once. It must also
 * report feedback to the push server. The server address comes from the push.server property,
 * which points at a local HttpServer or a closed port and is cleared after each test.
 */
package com.zalsavel.mangarock.android.mckinley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zalsavel.mangarock.android.mckinley.gcm.GcmBroadcastReceiver;
import com.zalsavel.mangarock.android.mckinley.gcm.GcmIntentService;
import com.zalsavel.mangarock.android.mckinley.screens.MangaRockMainActivity;
import com.zalsavel.mangarock.android.mckinley.screens.NotificationMessageActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void forgetServer() {
		// Cleared so that a later test doesn't reach a stopped server.
		System.clearProperty("push.server");
	}

	private static Bundle push(String... extras) {
		Bundle bundle = new Bundle();
		// Arguments come as key, value pairs; an odd count throws at the last key.
		for (int i = 0; i < extras.length; i += 2) {
			bundle.putString(extras[i], extras[i + 1]);
		}
		return bundle;
	}

	private List<Notification> notifications() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
	}

	/** The intent that a tap on the only notification fires. */
	private Intent tap() {
		// Exactly one notification each time, so a later push must replace the earlier one rather
		// than add a second.
		assertEquals(1, notifications().size());
		return shadowOf(notifications().get(0).contentIntent).getSavedIntent();
	}

	@Test
	public void receiverHandsPushToServiceUnderWakeLock() {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtras(push("type", "NOTIF"));
		app.sendBroadcast(push);
		// Runs the receiver on the main looper before looking for the service it started.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		assertEquals("NOTIF", started.getStringExtra("type"));
		// The wake lock is already held while the service has only been started, not yet run.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
		Host.settle();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, notifications().size());
	}

	@Test
	public void notificationShowsAlertUnderAppName() {
		Host.deliverPush(push("type", "NOTIF", "alert", "New chapter", "body", "Chapter 12"));
		Notification notification = notifications().get(0);
		// The title is the app's name and the text is the alert, not the body.
		assertEquals("Reader", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("New chapter", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void eachTypeOpensItsScreen() {
		// INFO and NOTIF both open the message screen, with the push's body passed as its message
		// extra.
		for (String type : new String[] { "INFO", "NOTIF" }) {
			Host.deliverPush(push("type", type, "alert", "Hi", "body", "Text"));
			Intent tap = tap();
			assertEquals(NotificationMessageActivity.class.getName(), tap.getComponent().getClassName());
			assertEquals("Hi", tap.getStringExtra("alert"));
			assertEquals("Text", tap.getStringExtra("message"));
			// NEW_TASK is needed to start an activity from a context that isn't an activity.
			assertTrue((tap.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		}
		// Each tab name paired with the initial-tab value its tap must carry.
		String[][] tabs = { { "IAP", "8" }, { "CLOUD", "10" }, { "LATEST", "2" } };
		for (String[] tab : tabs) {
			Host.deliverPush(push("type", "SCREEN", "body", tab[0], "alert", "Hi"));
			Intent tap = tap();
			assertEquals(MangaRockMainActivity.class.getName(), tap.getComponent().getClassName());
			assertEquals(Integer.parseInt(tab[1]), tap.getIntExtra("initial-tab", -1));
		}
		// An unknown screen, an unknown type and a missing type all fall back to the main screen
		// with its side menu shown.
		Bundle[] menuPushes = { push("type", "SCREEN", "body", "OTHER", "alert", "Hi"),
				push("type", "ODD", "alert", "Hi"), push("alert", "Hi") };
		for (Bundle menuPush : menuPushes) {
			Host.deliverPush(menuPush);
			Intent tap = tap();
			assertEquals(MangaRockMainActivity.class.getName(), tap.getComponent().getClassName());
			assertTrue(tap.getBooleanExtra("reveal-side-menu", false));
		}

		Host.deliverPush(push("type", "URL", "body", "http://localhost/news", "alert", "Hi"));
		Intent view = tap();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost/news", view.getDataString());
		// With no component, the system chooses the app that views the link.
		assertNull(view.getComponent());
	}

	@Test
	public void richPushOpensMessageScreen() {
		Host.deliverPush(push("type", "rich", "body", "Rich text"));
		// A rich push opens its screen directly and posts no notification.
		assertTrue(notifications().isEmpty());
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(NotificationMessageActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Rich text", opened.getStringExtra("message"));
	}

	@Test
	public void feedbackReachesPushServer() throws Exception {
		// The handler runs on the server's thread, hence a thread-safe list.
		List<String> reports = new CopyOnWriteArrayList<String>();
		// Port 0 takes any free port, read back below for the property.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/push/feedback", exchange -> {
			reports.add(exchange.getRequestMethod() + " "
					+ new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// 204 with length -1 sends no response body, and PushApi accepts it as 2xx.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
		});
		server.start();
		try {
			System.setProperty("push.server", "http://localhost:" + server.getAddress().getPort());
			// Fixes the id that DeviceUtils reads, so the reports are predictable.
			Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
			Host.deliverPush(push("type", "NOTIF", "alert", "Hi", "messageId", "m-1"));
			Host.deliverPush(push("type", "rich", "body", "Rich"));
		} finally {
			server.stop(0);
		}
		// One POST per push, in order; the rich push has no messageId and sends an empty one.
		assertEquals(List.of("POST messageId=m-1&deviceId=device-7", "POST messageId=&deviceId=device-7"), reports);
	}

	@Test
	public void refusedFeedbackStillReleasesWakeLock() throws Exception {
		int port;
		// The socket is closed at once, so nothing listens on the port and the POST is refused.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		System.setProperty("push.server", "http://localhost:" + port);
		Host.deliverPush(push("type", "NOTIF", "alert", "Hi", "messageId", "m-2"));
		assertEquals(1, notifications().size());
		// A refused report stops neither the notification nor the wake-lock release.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void errorDeletedAndEmptyPushesPostNothing() {
		// Pushes carrying these message_type values must post nothing and open nothing.
		Host.deliverPush(push("message_type", "send_error", "alert", "Hi"));
		Host.deliverPush(push("message_type", "deleted_messages", "alert", "Hi"));
		// The receiver always adds its wake lock id, so an intent without extras comes from elsewhere.
		Robolectric.buildService(GcmIntentService.class, new Intent(app, GcmIntentService.class)).create()
				.startCommand(0, 1);
		Host.settle();
		assertTrue(notifications().isEmpty());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void messageScreenShowsAlertAndMessage() {
		Intent intent = new Intent(app, NotificationMessageActivity.class).putExtra("alert", "Hi")
				.putExtra("message", "Chapter 12");
		NotificationMessageActivity screen = Robolectric.buildActivity(NotificationMessageActivity.class, intent)
				.setup().get();
		// The content frame's first child is the layout that the screen sets.
		ViewGroup layout = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Hi", ((TextView) layout.getChildAt(0)).getText().toString());
		assertEquals("Chapter 12", ((TextView) layout.getChildAt(1)).getText().toString());
	}
}
