package net.dravivan.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/** Shared by the SDK's tests: the stub server, a clean SDK state, and waiting on the main looper. */
public final class SdkTestSupport {
	public static final String MEDIA_KEY = "sumoroll-media";

	/** Starts the stub server (once) and clears the SDK's static state left by an earlier test. */
	public static void reset() throws Exception {
		StubServer.start();
		AppC.Push = null;
		AppC.DataStore = null;
		AppC.ItemStore = null;
		Init.sStatus = AppC.Status.NONE;
		Push.sStatus = AppC.Status.NONE;
		DataStore.sStatus = AppC.Status.NONE;
		ItemStore.sStatus = AppC.Status.NONE;
		ItemStore.resetFlg = false;
		Field apis = AppC.class.getDeclaredField("sAPIs");
		apis.setAccessible(true);
		apis.set(null, null);
	}

	/** Runs the main looper until the condition holds; fails after timeoutMs. */
	public static void waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Starts AppC for the activity with the given APIs and the known media key; returns onStarted's answer. */
	public static boolean start(Activity activity, String mediaKey, AppC.API... apis) {
		final AtomicReference<Boolean> started = new AtomicReference<Boolean>();
		AppC appC = new AppC(activity).setOnStartedListener(started::set);
		for (AppC.API api : apis) {
			appC.on(api);
		}
		appC.setMediaKey(mediaKey).start();
		waitFor(() -> started.get() != null, 20000);
		return started.get();
	}
}
