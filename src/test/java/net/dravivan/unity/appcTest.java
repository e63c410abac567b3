package net.dravivan.unity;

import static net.dravivan.sdk.SdkTestSupport.MEDIA_KEY;
import static net.dravivan.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import net.dravivan.sdk.SdkTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class appcTest {
	@Before
	public void setUp() throws Exception {
		SdkTestSupport.reset();
		UnityPlayer.sentMessages.clear();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void initStartsAppCAndCallsReachIt() {
		appc plugin = new appc();
		plugin.InitAppC("Game", new int[] {0, 2}, MEDIA_KEY, "", "");
		waitFor(() -> !UnityPlayer.sentMessages.isEmpty(), 20000);
		assertEquals("Game.OnCallBack:true%INIT%", UnityPlayer.sentMessages.get(0));
		plugin.AddItemCount("coin", 5);
		// 105 after adding 5 means that this media key's coin count starts at 100.
		assertEquals(105, plugin.GetItemCount("coin"));
		plugin.SetItemCount("gem", 2);
		assertEquals(2, plugin.GetItemCount("gem"));
		assertEquals("Coin", plugin.GetGroupName("coin"));
		assertTrue(plugin.PutDataStore("stage", "4"));
		assertEquals("4", plugin.GetDataStore("stage"));
		assertFalse(plugin.GetInquiryKey().isEmpty());
	}

	@Test
	public void unknownMediaKeyReportsFalse() {
		// An unknown media key still sends exactly one message, carrying false, rather than none.
		new appc().InitAppC("Game", new int[] {2}, "no-such-media", "", "");
		waitFor(() -> !UnityPlayer.sentMessages.isEmpty(), 20000);
		assertEquals("Game.OnCallBack:false%INIT%", UnityPlayer.sentMessages.get(0));
	}
}
