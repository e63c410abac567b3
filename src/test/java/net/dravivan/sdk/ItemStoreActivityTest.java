/*
 * Robolectric tests of the item store screen. Each test resets the SDK's static state and starts
 * it against the stub server with the item store API. It then opens the screen through
 * openItemStore and builds the activity from the intent that the game activity started. The tests
 * drive the screen by calling purchase directly and by handing URLs to the WebView's client. They
 * then check the page's last loaded URL, the item JSON from getItems, the local item counts and
 * the log entries the stub server recorded under the session token.
 */
package net.dravivan.sdk;

import static net.dravivan.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.PlayBilling;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ItemStoreActivityTest {
	private Activity activity;
	/**
	 * Counts calls to the item store view listener registered in setUp; the tests expect exactly
	 * one for each close by back key or close link.
	 */
	private final AtomicInteger closed = new AtomicInteger();

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.reset();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// start waits up to 20 seconds for onStarted and returns its answer, so false here means
		// the SDK did not start for the known media key.
		assertTrue(SdkTestSupport.start(activity, SdkTestSupport.MEDIA_KEY, AppC.API.ITEM_STORE));
		// The listener stays registered for the whole test; the third test sets it to null to
		// check a close with no listener.
		new AppC(activity).setOnItemStoreViewListener(closed::incrementAndGet);
	}

	@After
	public void tearDown() {
		// Both values are static and outlive the test, so a paid flag or a German locale left
		// behind would change later tests.
		PlayBilling.setPaid(false);
		Locale.setDefault(Locale.US);
	}

	private ItemStoreActivity open() {
		AppC.ItemStore.openItemStore();
		// Robolectric only records the intent given to startActivity, so the screen is built from
		// it here by hand; getNextStartedActivity also takes the intent off the queue, which the
		// last test relies on when it expects null.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(ItemStoreActivity.class, intent).setup().get();
	}

	private static WebView webView(Activity store) {
		ViewGroup content = (ViewGroup) store.findViewById(android.R.id.content);
		// Assumes that the content view's first child is a layout whose first child is the
		// WebView; any other layout makes these casts throw.
		return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}

	/**
	 * Scans every log entry the stub server holds for the token; an entry without an action gives
	 * "" from optString and never matches.
	 */
	private static boolean logged(String token, String action) {
		for (JSONObject log : StubServer.logs(token)) {
			if (action.equals(log.optString("action"))) {
				return true;
			}
		}
		return false;
	}

	/** Names of the categories and items given to the page, e.g. "Coin[10 Coins]". */
	private static String names(ItemStoreActivity store) throws Exception {
		// Example: [{Coin, [10 Coins, 50 Coins]}, {Gem, [5 Gems]}] gives "Coin[10 Coins,50
		// Coins]Gem[5 Gems]", with a comma only before the second and later items.
		JSONArray categories = new JSONArray(store.getItems());
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < categories.length(); i++) {
			JSONObject category = categories.getJSONObject(i);
			sb.append(category.getString("categoryName")).append('[');
			JSONArray items = category.getJSONArray("items");
			for (int j = 0; j < items.length(); j++) {
				sb.append(j > 0 ? "," : "").append(items.getJSONObject(j).getString("itemName"));
			}
			sb.append(']');
		}
		return sb.toString();
	}

	@Test
	public void showsActiveItemsAndAddsCountOnlyWhenPaid() throws Exception {
		// Only the coin category's item i-coin10 is made active, so the page gets one category
		// with one item, though the catalogue has three items (see the last test).
		AppC.ItemStore.setActiveItems("coin", "i-coin10");
		ItemStoreActivity store = open();
		String token = AppC.getToken();
		WebView web = webView(store);
		// The URL carries the session token and the default locale's language, which is "en" after
		// tearDown resets the locale to US.
		assertEquals(Const.WEB_ITEM_STORE + "?token=" + token + "&locale=" + Locale.getDefault().getLanguage(),
				shadowOf(web).getLastLoadedUrl());
		assertEquals("Coin[10 Coins]", names(store));

		int before = AppC.ItemStore.getItemCount("coin");
		// PlayBilling answers unpaid unless setPaid(true) was called, so the page is told false
		// and the coin count must not change.
		store.purchase("coin_10");	// unpaid
		assertEquals("javascript:onPurchased(\"coin_10\",false)", shadowOf(web).getLastLoadedUrl());
		assertEquals(before, AppC.ItemStore.getItemCount("coin"));
		// The order log arrives asynchronously, so it is polled for up to 10 seconds; only after
		// it is seen is the absence of a purchase log checked.
		waitFor(() -> logged(token, "order"), 10000);
		assertFalse(logged(token, "purchase"));

		PlayBilling.setPaid(true);
		store.purchase("coin_10");
		// A paid coin_10 adds 10 to the local count at once, while the server's c-coin count
		// reaches before + 10 only later, along with a purchase log.
		assertEquals(before + 10, AppC.ItemStore.getItemCount("coin"));
		waitFor(() -> Integer.valueOf(before + 10).equals(StubServer.count(token, "c-coin"))
				&& logged(token, "purchase"), 10000);

		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "appcsdk://close");
		assertEquals(1, closed.get());
		assertTrue(store.isFinishing());
	}

	@Test
	public void pricesComeFromBillingToThePageAndTheLogs() throws Exception {
		// Under the German locale a formatted number would use a comma, so realPrice "1.090000"
		// shows that it is written with a point anyway.
		Locale.setDefault(Locale.GERMANY);	// the real price keeps its point
		ItemStoreActivity store = open();
		String token = AppC.getToken();
		JSONArray categories = new JSONArray(store.getItems());
		JSONObject coin10 = categories.getJSONObject(0).getJSONArray("items").getJSONObject(0);
		// All three values come from billing: 1090000 micros / 1,000,000 = 1.090000, shown as
		// €1.09 in EUR.
		assertEquals("€1.09 1.090000 EUR", coin10.getString("price") + " " + coin10.getString("realPrice") + " " + coin10.getString("currency"));
		// billing's table lacks gem_5: it keeps the catalogue's price
		JSONObject gem5 = categories.getJSONObject(1).getJSONArray("items").getJSONObject(0);
		// realPrice is empty for an item that billing lacks, hence the double space.
		assertEquals("$1.99  USD", gem5.getString("price") + " " + gem5.getString("realPrice") + " " + gem5.getString("currency"));

		PlayBilling.setPaid(true);
		store.purchase("coin_10");
		waitFor(() -> logged(token, "order") && logged(token, "purchase"), 10000);
		for (JSONObject log : StubServer.logs(token)) {
			// The order log and the purchase log both carry billing's realPrice and currency, not
			// the catalogue's.
			assertEquals("1.090000 EUR", log.getString("price") + " " + log.getString("currency"));
		}

		ItemPurchase large = new ItemPurchase();
		// 123456789000 micros / 1,000,000 = 123456.789000: realPrice comes from the micros with
		// six decimals, not from the shown price with its dots and comma.
		large.setJson(new JSONObject().put("price", "Rp 123.456,79").put("price_amount_micros", 123456789000L));
		assertEquals("123456.789000", large.realPrice);
	}

	@Test
	public void noActiveItemsShowsAll_unknownProductIgnored_backCloses_noOpenWhileLoading() throws Exception {
		ItemStoreActivity store = open();
		// With no active items set, all three catalogue items appear in their two categories.
		assertEquals("Coin[10 Coins,50 Coins]Gem[5 Gems]", names(store));

		String url = shadowOf(webView(store)).getLastLoadedUrl();
		// An id that is not in the catalogue loads nothing into the page, so no onPurchased call
		// follows.
		store.purchase("no_such");
		assertEquals(url, shadowOf(webView(store)).getLastLoadedUrl());

		// The back key closes the screen the same way as the close link: one listener call, and
		// the screen finishes.
		store.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, closed.get());
		assertTrue(store.isFinishing());
		new AppC(activity).setOnItemStoreViewListener(null);
		open().close();	// with no listener, closing tells no one

		// With the item store marked LOADING, openItemStore must start nothing; the earlier
		// getNextStartedActivity calls emptied the queue, so null means no new intent.
		ItemStore.sStatus = AppC.Status.LOADING;
		AppC.ItemStore.openItemStore();
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
