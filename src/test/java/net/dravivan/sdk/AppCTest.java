/*
 * Drives the SDK's AppC entry points under Robolectric against the stub server: starting with a
 * media key, the key-value data store, item counts, sync conflicts and finishing. Each test begins
 * from SdkTestSupport.reset() and a fresh activity. start() and waitFor() from the same helper
 * start the chosen APIs and poll for effects on the server side. The field helper reads AppC's
 * private statics to check that a start with no listener winds down.
 */
package net.dravivan.sdk;

import static net.dravivan.sdk.SdkTestSupport.MEDIA_KEY;
import static net.dravivan.sdk.SdkTestSupport.start;
import static net.dravivan.sdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.dravivan.sdk.model.Data;
import net.dravivan.sdk.model.ItemInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppCTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		SdkTestSupport.reset();
		// setup() takes the plain activity through create, start and resume before it is handed to
		// AppC.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void startStoresTokenAndInquiryKey_unknownOrEmptyMediaKeyFails_noListenerNeeded() {
		assertFalse(start(activity, "", AppC.API.DATA_STORE));	// no media key stored
		assertFalse(start(activity, "no-such-media", AppC.API.DATA_STORE));
		assertTrue(start(activity, MEDIA_KEY, AppC.API.DATA_STORE));
		String token = AppC.getToken();
		String inquiryKey = AppC.getInquiryKey();
		assertFalse(token.isEmpty());
		assertEquals(10, inquiryKey.length());
		// a second start keeps the install's token and key
		assertTrue(start(activity, MEDIA_KEY, AppC.API.DATA_STORE));
		// A second start keeps the stored token and inquiry key instead of making new ones.
		assertEquals(token, AppC.getToken());
		assertEquals(inquiryKey, AppC.getInquiryKey());

		// with no started listener the start ends quietly once the timer finds every API started
		new AppC(activity).setOnStartedListener(null).on(AppC.API.DATA_STORE).setMediaKey(MEDIA_KEY).start();
		// The listener-less start has wound down once its pending API set is empty and its timer
		// has been cleared.
		waitFor(() -> ((Set<?>) field("sAPIs")).isEmpty() && field("sAPIsTimer") == null, 20000);
	}

	private static Object field(String name) {
		try {
			Field f = AppC.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void dataStoreKeepsUploadsAndPullsValues() throws Exception {
		assertTrue(start(activity, MEDIA_KEY, AppC.API.DATA_STORE));
		String token = AppC.getToken();
		assertTrue(AppC.DataStore.put("stage", "3"));
		assertEquals("3", AppC.DataStore.get("stage"));
		// The upload runs asynchronously, so the server copy is polled for up to 5 seconds.
		waitFor(() -> "3".equals(StubServer.datas(token).get("stage")), 5000);
		// A 101-character key and a 501-character value are both refused, and the refused value is
		// not stored locally.
		assertFalse(AppC.DataStore.put(new String(new char[101]), "v"));
		assertFalse(AppC.DataStore.put("long", new String(new char[501])));
		assertEquals("", AppC.DataStore.get("long"));

		// values the server holds are pulled at start
		AppC.DataStore.removes();
		assertEquals("", AppC.DataStore.get("stage"));
		// After the local values are wiped, a fresh start shows that the server's copy is pulled
		// back in.
		SdkTestSupport.reset();
		assertTrue(start(activity, MEDIA_KEY, AppC.API.DATA_STORE));
		assertEquals("3", AppC.DataStore.get("stage"));
	}

	@Test
	public void dataSyncRules_olderVersionLosesAndUnsyncedRowsAreResent() throws Exception {
		assertTrue(start(activity, MEDIA_KEY, AppC.API.DATA_STORE));
		String token = AppC.getToken();
		AppC.DataStore.put("name", "first");
		waitFor(() -> "first".equals(StubServer.datas(token).get("name")), 5000);

		// a row older than the server's is refused, and the server's value comes back
		new DB(activity).storeData(new Data("name", "stale", 0, 0));
		// The stale row was written straight to DB, bypassing DataStore, so only the sync decides
		// which value wins.
		AppC.DataStore.sends();
		waitFor(() -> "first".equals(AppC.DataStore.get("name")), 5000);
		assertEquals("first", StubServer.datas(token).get("name"));

		// without a token nothing is sent; the row is sent with the next upload
		Preference.setToken(activity, "");
		AppC.DataStore.put("name", "second");
		// With the token cleared, this pause gives any send time to happen before checking that
		// the server still holds the old value.
		Thread.sleep(300);
		assertEquals("first", StubServer.datas(token).get("name"));
		Preference.setToken(activity, token);
		AppC.DataStore.sends();
		waitFor(() -> "second".equals(StubServer.datas(token).get("name")), 5000);
	}

	@Test
	public void itemCountsComeFromServerAndSync() {
		assertTrue(start(activity, MEDIA_KEY, AppC.API.ITEM_STORE));
		String token = AppC.getToken();
		AppC.ITEM_STORE items = AppC.ItemStore;
		assertEquals(100, items.getItemCount("coin"));	// a new user's op
		assertEquals("Gem", items.getItem("gem").getName());
		assertEquals(2, items.getItems().size());
		waitFor(() -> Integer.valueOf(100).equals(StubServer.count(token, "c-coin")), 5000);
		// The count methods return the resulting count: 100 + 5 gives 105 for coin, and gem set to
		// 7 gives 7.
		assertEquals(105, items.addItemCount("coin", 5));
		assertEquals(7, items.setItemCount("gem", 7));
		waitFor(() -> Integer.valueOf(105).equals(StubServer.count(token, "c-coin"))
				&& Integer.valueOf(7).equals(StubServer.count(token, "c-gem")), 5000);
		assertEquals(0, items.addItemCount("coin", -1000));	// clamped at zero
		// Unknown keys change nothing and read back as 0 and as an item with an empty key.
		assertEquals(0, items.addItemCount("nothing", 5));
		assertEquals(0, items.setItemCount("nothing", 5));
		assertEquals("", items.getItem("nothing").getKey());
		items.removeItems();
		assertEquals(0, items.getItemCount("gem"));
	}

	@Test
	public void aRowChangedDuringItsUploadKeepsTheChangeAndIsSentNext() throws Exception {
		assertTrue(start(activity, MEDIA_KEY, AppC.API.DATA_STORE, AppC.API.ITEM_STORE));
		String token = AppC.getToken();
		DB db = new DB(activity);
		waitFor(() -> "success".equals(db.findItemInfoByKey("coin").sendStatus), 5000);	// the new user's op

		// items: the rows are taken for upload, gem changes, then that upload answers;
		// coin comes last in the upload, so its answer marks the end
		new ItemStore().setItemCount(activity, "gem", 4, false);
		new ItemStore().setItemCount(activity, "coin", 3, false);
		// A snapshot of the rows as they stand, gem 4 and coin 3, taken before gem changes to 6.
		ArrayList<ItemInfo> sent = new ArrayList<ItemInfo>(Arrays.asList(db.findItemInfoByKey("gem"), db.findItemInfoByKey("coin")));
		new ItemStore().setItemCount(activity, "gem", 6, false);
		new ItemStore().sendItems(activity, sent);
		waitFor(() -> "success".equals(db.findItemInfoByKey("coin").sendStatus), 5000);
		// The answer to the older upload does not overwrite the newer local value 6.
		assertEquals(6, AppC.ItemStore.getItemCount("gem"));
		// gem changed after its snapshot, so it is still unsent and goes out with this upload.
		AppC.ItemStore.sendItems();
		waitFor(() -> Integer.valueOf(6).equals(StubServer.count(token, "c-gem")), 5000);

		// data: the server answers no upload until "hero" has changed; "marker" is sent after it
		new DataStore().setData(activity, "hero", "v1");
		new DataStore().setData(activity, "marker", "m");
		synchronized (StubServer.class) {
			AppC.DataStore.sends();
			new DataStore().setData(activity, "hero", "v2");
		}
		// marker being synced shows that the held-up upload has been answered.
		waitFor(() -> db.findDataByKey("marker").state == Data.STATE_SYNCED, 5000);
		// The local v2 survives that answer, and the following sends() delivers it to the server.
		assertEquals("v2", AppC.DataStore.get("hero"));
		AppC.DataStore.sends();
		waitFor(() -> "v2".equals(StubServer.datas(token).get("hero")), 5000);
		assertEquals("v2", AppC.DataStore.get("hero"));
	}

	@Test
	public void finishUploadsPendingAndAllowsANewStart() throws Exception {
		assertTrue(start(activity, MEDIA_KEY, AppC.API.ITEM_STORE));
		String token = AppC.getToken();
		// With the token cleared the upload is held back, so the gem count stays pending until
		// finish.
		Preference.setToken(activity, "");
		AppC.ItemStore.setItemCount("gem", 9);	// left pending
		Preference.setToken(activity, token);
		new AppC(activity).finish();
		waitFor(() -> Integer.valueOf(9).equals(StubServer.count(token, "c-gem")), 5000);
		// Both parts must hold: finish has run to its end, not merely uploaded.
		waitFor(() -> ItemStore.sStatus == AppC.Status.NONE && AppC.getToken().isEmpty(), 5000);
		assertTrue(start(activity, MEDIA_KEY, AppC.API.ITEM_STORE));
		assertEquals(9, AppC.ItemStore.getItemCount("gem"));

		// finish() and at once a new start: the finished session's clean-up leaves the new one alone
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		// Threads that exist before finish(), so the set difference below is the threads finish()
		// started.
		new AppC(activity).finish();
		Set<Thread> cleanup = new HashSet<Thread>(Thread.getAllStackTraces().keySet());
		cleanup.removeAll(threads);
		assertTrue(start(activity, MEDIA_KEY, AppC.API.ITEM_STORE));
		// Joining them makes their clean-up finish after the new start; the token and count must
		// still belong to the new session.
		for (Thread thread : cleanup) {
			thread.join(10000);
		}
		assertEquals(token, AppC.getToken());
		assertEquals(9, AppC.ItemStore.getItemCount("gem"));
	}
}
