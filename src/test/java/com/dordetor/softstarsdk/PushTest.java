/*
 * Hands RemoteMessages to SDKFirebaseMessagingService.onMessageReceived and checks the
 * notification posted for each one. It also checks the "hasMessage" flag, which FloatingMenuTest
 * uses to show the menu badge. A data-only message posts its body and leaves the flag unset; a
 * notification payload sets the flag, and its content intent opens dordetorCoreKit, which finishes
 * at once.
 */
package com.dordetor.softstarsdk;

import static com.dordetor.softstarsdk.Screens.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Push messages turned into a notification (job 26). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private static Notification receive(RemoteMessage message) {
		// Each call builds and creates a new service, so no state is carried over from the last
		// message.
		Robolectric.buildService(SDKFirebaseMessagingService.class).create().get().onMessageReceived(message);
		NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> all = shadowOf(manager).getAllNotifications();
		// Each of the three calls expects exactly one notification in total, so every message must
		// replace the notification posted before it.
		assertEquals(1, all.size());
		return all.get(0);
	}

	@Test
	public void dataAndNotificationPayloadsPostANotification() {
		Notification data = receive(new RemoteMessage("fcm", Collections.singletonMap("body", "活動開跑"), null));
		assertEquals("活動開跑", shadowOf(data).getContentText());
		assertFalse(prefs().getBoolean("hasMessage", false));

		Notification note = receive(new RemoteMessage("fcm", Collections.<String, String>emptyMap(),
				new RemoteMessage.Notification("客服已回覆")));
		assertEquals("客服已回覆", shadowOf(note).getContentText());
		assertTrue(prefs().getBoolean("hasMessage", false));

		Intent open = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(dordetorCoreKit.class.getName(), open.getComponent().getClassName());
		assertTrue(Screens.open(dordetorCoreKit.class, open).isFinishing());

		// a notification with a title alone still posts one
		prefs().edit().putBoolean("hasMessage", false).commit();
		// A notification whose text is null still sets the flag, and the helper still checks that
		// a notification was posted.
		receive(new RemoteMessage("fcm", Collections.<String, String>emptyMap(), new RemoteMessage.Notification(null)));
		assertTrue(prefs().getBoolean("hasMessage", false));
	}
}
