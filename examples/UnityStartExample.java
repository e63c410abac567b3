import static net.dravivan.sdk.SdkTestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import net.dravivan.unity.appc;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

/**
 * Starts the Unity plug-in the way the Unity engine does, against the stub server, and plays the
 * engine's part (UnityPlayer stand-in) and GCM's (the push registration broadcast). Not a test:
 * run it with  mvn -B -ntp test -Dtest=UnityStartExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityStartExample {
	@Test
	public void run() {
		System.out.println("stub server at " + StubServer.start());
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = game;
		appc plugin = new appc();

		// APIs: 0 item store, 1 push, 2 data store
		plugin.InitAppC("GameManager", new int[] {0, 1, 2}, "sumoroll-media", Activity.class.getName(), "ic_launcher");

		// GCM's part: answer the registration request with a registration id
		ShadowApplication app = shadowOf(game.getApplication());
		waitFor(() -> app.peekNextStartedService() != null, 20000);
		Intent register = app.getNextStartedService();
		System.out.println("GCM asked to register, sender " + register.getStringExtra("sender"));
		game.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION")
				.addCategory(game.getPackageName()).putExtra("registration_id", "example-" + System.nanoTime()));
		shadowOf(Looper.getMainLooper()).idle();

		waitFor(() -> !UnityPlayer.sentMessages.isEmpty(), 20000);
		System.out.println("AddItemCount(coin, 5)");
		plugin.AddItemCount("coin", 5);
		System.out.println("GetItemCount(coin) = " + plugin.GetItemCount("coin"));
		System.out.println("GetGroupName(coin) = " + plugin.GetGroupName("coin"));
		System.out.println("PutDataStore(stage, 3) = " + plugin.PutDataStore("stage", "3"));
		System.out.println("GetDataStore(stage) = " + plugin.GetDataStore("stage"));
		System.out.println("GetInquiryKey() = " + plugin.GetInquiryKey());
		plugin.Finish();
		System.out.println("Finish()");
	}
}
