/*
 * Robolectric tests of GCM push registration, delivery and unregistration. The test plays Google's
 * side: it sends the app GCM broadcasts such as REGISTRATION and RECEIVE, and reads the service
 * intents the SDK starts toward the Google services package. The first test follows the full
 * order: start with the PUSH API, answer the REGISTER request with a registration id, receive a
 * message, then unregister. The second test calls register directly and feeds it an error instead.
 */
package net.dravivan.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application app;

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Plays GCM: delivers one of its broadcasts to the app. */
	private void gcm(String action, String... extras) {
		// The action is the c2dm prefix plus a name such as REGISTRATION, and the category is the
		// app's package; extras must come as name, value pairs.
		Intent intent = new Intent("com.google.android.c2dm.intent." + action).addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(intent);
		// sendBroadcast only queues the delivery; idling the main looper runs the receiver before
		// gcm returns.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent nextGcmRequest() {
		ShadowApplication shadow = shadowOf(app);
		// The request may come later, so it is polled for up to 10 seconds; peek leaves it queued
		// for getNextStartedService.
		SdkTestSupport.waitFor(() -> shadow.peekNextStartedService() != null, 10000);
		Intent intent = shadow.getNextStartedService();
		assertEquals("com.google.android.gsf", intent.getPackage());
		// Every request must target the Google services framework package and carry an "app"
		// parcelable extra.
		assertNotNull(intent.getParcelableExtra("app"));
		return intent;
	}

	@Test
	public void registersReceivesAndUnregisters() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AtomicReference<Boolean> started = new AtomicReference<Boolean>();
		// Activity.class is the screen a notification later opens, as the contentIntent check
		// below confirms.
		new AppC(activity).setOnStartedListener(started::set).on(AppC.API.PUSH, Activity.class, 0)
				.setMediaKey(SdkTestSupport.MEDIA_KEY).start();

		Intent register = nextGcmRequest();
		assertEquals("com.google.android.c2dm.intent.REGISTER", register.getAction());
		String pushKey = Preference.getPushKey(app);
		assertFalse(pushKey.isEmpty());
		// The sender in the REGISTER request must be the push key that the SDK saved in its
		// preferences.
		assertEquals(pushKey, register.getStringExtra("sender"));

		gcm("REGISTRATION", "registration_id", "reg-1");
		// onStarted comes only after the REGISTRATION answer, and the stub server must then hold
		// reg-1 for the session token.
		SdkTestSupport.waitFor(() -> started.get() != null, 20000);
		assertTrue(started.get());
		assertEquals("reg-1", StubServer.pushDevice(AppC.getToken()));
		assertTrue(AppC.Push.isRegist());

		// param arrives URL-encoded: a%20b%26c decodes to "a b&c".
		gcm("RECEIVE", "param", "a%20b%26c", "message", "Hello");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals(PushService.cnvIconId(app, "ic_launcher"), n.getSmallIcon().getResId());
		assertEquals("Hello", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Activity.class.getName(), open.getComponent().getClassName());
		assertEquals("a b&c", AppC.Push.getParam());
		// getParam hands the parameter out only once; a second call gives "".
		assertEquals("", AppC.Push.getParam());

		AppC.Push.unregist();
		assertEquals("com.google.android.c2dm.intent.UNREGISTER", nextGcmRequest().getAction());
		assertFalse(AppC.Push.isRegist());
	}

	@Test
	public void registrationErrorFails() {
		AtomicReference<AppC.Status> status = new AtomicReference<AppC.Status>();
		// register is called without starting AppC. The SERVICE_NOT_AVAILABLE error must set
		// FAILURE both in the callback and in the static status, and must save the not-registered
		// GCM status.
		new Push().register(app, "sender-1", status::set);
		gcm("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
		assertEquals(AppC.Status.FAILURE, status.get());
		assertEquals(AppC.Status.FAILURE, Push.sStatus);
		assertEquals(Const.GCM_STATUS_NOT_REGIST, Preference.getGCMStatus(app));
	}
}
