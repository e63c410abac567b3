/*
 * Robolectric tests of account recovery. Install A saves data and an item count, opens the
 * generate screen and reads the recovery code from the stub server's page. Install B clears data,
 * preferences and SDK state, opens the restore screen, fetches the page with that code and follows
 * its restored link. After that, A's token, data and items must be back. Robolectric's WebView
 * renders nothing, so find fetches pages itself, and links are handed to the WebView client by
 * hand.
 */
package net.dravivan.sdk;

import static net.dravivan.sdk.SdkTestSupport.MEDIA_KEY;
import static net.dravivan.sdk.SdkTestSupport.start;
import static net.dravivan.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RecoverTest {
	/**
	 * Every recover callback as text, such as "restored true", in the order it came; tests compare
	 * the whole list.
	 */
	private final List<String> events = new ArrayList<String>();
	private Activity game;

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.reset();
		game = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Opens the screen that the SDK started, and returns its WebView. */
	private WebView openScreen(Class<? extends Activity> screen) {
		// Robolectric only records the started intent, so the screen is built from it here by
		// hand.
		Activity activity = Robolectric.buildActivity(screen, shadowOf(game).getNextStartedActivity()).setup().get();
		ViewGroup base = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		return (WebView) base.getChildAt(0);
	}

	/** Plays the WebView: fetches the page and finds the pattern in it. */
	private static String find(String url, String regex) throws Exception {
		// Returns group 1 of the first match in the page, read as UTF-8, or null when the page
		// lacks the pattern.
		try (InputStream in = new URL(url).openStream()) {
			Matcher m = Pattern.compile(regex).matcher(new String(in.readAllBytes(), "UTF-8"));
			return m.find() ? m.group(1) : null;
		}
	}

	private void listen() {
		new AppC(game).setOnRecoverListener(new AppC.OnRecoverListener() {
			public void onRestored(boolean isSucc) { events.add("restored " + isSucc); }
			public void onReset(boolean isSucc) { events.add("reset " + isSucc); }
		}).setOnRecoverViewListener(new AppC.OnRecoverViewListener() {
			public void onClosedGenerateView() { events.add("closed generate"); }
			public void onClosedRestoreView() { events.add("closed restore"); }
		});
	}

	@Test
	public void codeFromOneInstallRestoresItsDataOnAnother() throws Exception {
		// install A
		assertTrue(start(game, MEDIA_KEY, AppC.API.ITEM_STORE));
		String tokenA = AppC.getToken();
		AppC.DataStore.put("stage", "12");
		AppC.ItemStore.setItemCount("gem", 3);
		listen();
		AppC.Recover.openGenerate();
		WebView generate = openScreen(RecoverGenerateActivity.class);
		String url = shadowOf(generate).getLastLoadedUrl();
		// The generate page is given both the session token and the inquiry key.
		assertTrue(url.contains("token=" + tokenA + "&inquiryKey=" + AppC.getInquiryKey()));
		// The server must hold A's stage value before the code is taken, and it arrives
		// asynchronously, so it is polled.
		waitFor(() -> "12".equals(StubServer.datas(tokenA).get("stage")), 5000);
		// The code is the run of word characters between id="code"> and the next <.
		String code = find(url, "id=\"code\">(\\w+)<");
		shadowOf(generate).getWebViewClient().shouldOverrideUrlLoading(generate, "appcsdk://close");
		// Closing generate gives only onClosedGenerateView, with no restore or reset callback.
		assertEquals("[closed generate]", events.toString());
		events.clear();

		// install B: fresh app data
		AppC.DataStore.removes();
		AppC.ItemStore.removeItems();
		// Clearing the SDK's preferences file and its static state makes the next start act as a
		// new install, with a new token and an empty stage value.
		game.getSharedPreferences("net.dravivan.sdk", 0).edit().clear().commit();
		SdkTestSupport.reset();
		assertTrue(start(game, MEDIA_KEY, AppC.API.ITEM_STORE));
		assertNotEquals(tokenA, AppC.getToken());
		assertEquals("", AppC.DataStore.get("stage"));
		listen();
		AppC.Recover.openRestore();
		WebView restore = openScreen(RecoverRestoreActivity.class);
		String restoreUrl = shadowOf(restore).getLastLoadedUrl();
		// An unknown code gives a page with no restored link, so find returns null.
		assertEquals(null, find(restoreUrl + "&code=NOSUCHCODE", "href=\"(appcsdk://restored[^\"]*)\""));
		String link = find(restoreUrl + "&code=" + code, "href=\"(appcsdk://restored[^\"]*)\"");
		// The restored link makes the SDK bring back A's data; onRestored comes later, so events
		// is polled for up to 20 seconds.
		shadowOf(restore).getWebViewClient().shouldOverrideUrlLoading(restore, link);
		waitFor(() -> !events.isEmpty(), 20000);
		assertEquals("[restored true]", events.toString());
		assertEquals(tokenA, AppC.getToken());
		assertEquals("12", AppC.DataStore.get("stage"));
		assertEquals(3, AppC.ItemStore.getItemCount("gem"));

		AppC.Recover.confirmRestored();
		// confirmRestored must reach the stub server exactly once for token A.
		waitFor(() -> StubServer.restoredChecks(tokenA) == 1, 5000);
	}

	@Test
	public void resetLinkStartsUnderANewToken() {
		assertTrue(start(game, MEDIA_KEY, AppC.API.DATA_STORE));
		String token = AppC.getToken();
		listen();
		AppC.Recover.openGenerate();
		WebView generate = openScreen(RecoverGenerateActivity.class);
		// A reset link with an empty token must still give onReset(true), a generate close
		// callback and a new token.
		shadowOf(generate).getWebViewClient().shouldOverrideUrlLoading(generate, "appcsdk://reset?token=");
		waitFor(() -> events.contains("reset true"), 20000);
		assertTrue(events.contains("closed generate"));
		assertNotEquals(token, AppC.getToken());
	}
}
