/*
 * Runs the account flow under Robolectric against a local stub server: device logins, web sign-in
 * through AuthActivity's WebView, saved accounts, logout, service connection and device
 * verification. Got turns the SDK's asynchronous callbacks into a value a test can wait for.
 * page() takes the activity the SDK started and returns its WebView, and follow() acts as the user
 * by requesting a page and handing the server's redirect to that WebView's client. setUp clears
 * the static login state and the listener lists, so each test starts logged out.
 */
package com.galvera.Galvera.account;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvera.Galvera.communication.ContextHolder;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.device.DeviceInfo;
import com.galvera.Galvera.model.UserProfile;
import com.galvera.Galvera.view.AuthActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.dravivan.sdk.SdkTestSupport;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GalveraService;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {
	/** Keeps what the SDK reports; get() waits for it. */
	static class Got implements LoginListener, LogoutListener, ConnectCallback {
		/**
		 * The last value reported; done shows that some callback has fired, even one that reported
		 * null.
		 */
		Object value;
		boolean done;

		/**
		 * Each listener method returns true to the SDK, and the connect callbacks store the marker
		 * "connected" instead of an account.
		 */
		public boolean onLogin(Account a) { return set(a); }
		public boolean onError(Exception e) { return set(e); }
		public boolean onLogout(Account a) { return set(a); }
		public void onConnected() { set("connected"); }
		public void onConnectFailed(Exception e) { set(e); }

		boolean set(Object v) {
			value = v;
			done = true;
			return true;
		}

		Object get() {
			// Polls done with a 20-second limit and returns whatever was stored, null included.
			SdkTestSupport.waitFor(() -> done, 20000);
			return value;
		}
	}

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		ContextHolder.setContext(RuntimeEnvironment.getApplication());
		ClientConfig.clientId = GalveraService.CLIENT_ID;
		ClientConfig.clientSecret = GalveraService.CLIENT_SECRET;
		ClientConfig.redirectUri = "x-sumoroll://auth";
		AccountManager.currentAccount = null;
		// Both lists are private statics, so reflection is the only way to empty them; left alone,
		// listeners from one test would hear the next test's events.
		for (String name : new String[] {"loginListeners", "logoutListeners"}) {
			Field f = AccountManager.class.getDeclaredField(name);
			f.setAccessible(true);
			((List<?>) f.get(null)).clear();
		}
	}

	private static Object ensureLogin(boolean createNew) {
		Got got = new Got();
		// Blocks until the SDK answers; a no-create login with no account stored yields null, as
		// deviceLoginBranches shows.
		AccountManager.ensureLogin(createNew, got);
		return got.get();
	}

	private static String name(Object account) throws Exception {
		return ((Account) account).toJson().getJSONObject("profile").getString("name");
	}

	/** Waits for AuthActivity to be started, creates it and gives its WebView. */
	private static WebView page() {
		// peek waits without consuming the intent; getNextStartedActivity then takes it, so the
		// next page() waits for a new start.
		SdkTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity activity = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
		// The first child of the content frame is taken to be the sign-in WebView.
		return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Plays the user: asks the server for url (posting form if given), hands its redirect to the page's WebViewClient. */
	private static void follow(WebView view, String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the 302 and its Location reach the test and can be fed to
		// the WebViewClient the way the browser would.
		c.setInstanceFollowRedirects(false);
		if (form != null) {
			// setDoOutput turns the request into a POST with the form as its body.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		assertEquals(302, c.getResponseCode());
		// The client must claim the redirect itself (return true) instead of letting the WebView
		// load it.
		assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, c.getHeaderField("Location")));
	}

	@Test
	public void deviceLoginGivesAccountFromMe() throws Exception {
		Object account = ensureLogin(true);
		// A device login gets a generated profile name from the server, which starts with "Player
		// ".
		assertTrue(name(account).startsWith("Player "));
		assertSame(account, AccountManager.getAccount());
		assertSame(account, ensureLogin(false));
	}

	@Test
	public void deviceLoginBranches() throws Exception {
		// From a fresh state, a login without createNew and with no account answers null.
		assertNull(ensureLogin(false));
		ClientConfig.clientSecret = "wrong";
		// A wrong client secret comes back as an exception whose message starts with the server's
		// 401 status.
		assertTrue(((Exception) ensureLogin(true)).getMessage().startsWith("HTTP 401"));
		ClientConfig.clientSecret = GalveraService.CLIENT_SECRET;
		assertNotNull(ensureLogin(false));
	}

	@Test
	public void webLoginThroughSignInPage() throws Exception {
		Got got = new Got();
		AccountManager.login(got);
		WebView view = page();
		String[] url = shadowOf(view).getLastLoadedUrl().split("\\?");
		// The loaded URL is split at "?" so its query becomes the POST form with a username added;
		// the resulting account carries that name.
		follow(view, url[0], url[1] + "&username=ann");
		assertEquals("ann", name(got.get()));
	}

	@Test
	public void webLoginFailsAndCancels() throws Exception {
		// An unknown client id makes the sign-in redirect report failure.
		ClientConfig.clientId = "nobody";
		Got failed = new Got();
		AccountManager.login(failed);
		WebView view = page();
		follow(view, shadowOf(view).getLastLoadedUrl(), null);
		assertTrue(((Exception) failed.get()).getMessage().startsWith("Auth failed"));

		Got canceled = new Got();
		AccountManager.login(canceled);
		((Activity) page().getContext()).onBackPressed();
		// Backing out of the sign-in page cancels the login with this message and leaves no
		// account.
		assertEquals("Auth canceled", ((Exception) canceled.get()).getMessage());
		assertFalse(AccountManager.isLoggedIn());
	}

	@Test
	public void savedAccountSurvivesReloadUntilLogout() throws Exception {
		Account account = new Account(new UserProfile(new JSONObject().put("id", "u9").put("name", "Kim")), "t9",
				new ArrayList<String>(Arrays.asList("profile")));
		AccountManager.setAccount(account);
		// Clearing the in-memory account forces loadSavedAccount to read the stored copy.
		AccountManager.currentAccount = null;
		AccountManager.loadSavedAccount();
		Account loaded = AccountManager.getAccount();
		assertEquals(account.toJson().toString(), loaded.toJson().toString());

		Got out = new Got();
		AccountManager.addLogoutListener(out);
		AccountManager.logout();
		// Read without get(): logout has already called the listener with the departing account by
		// the time it returns.
		assertSame(loaded, out.value);
		// Reloading after logout finds nothing, so logout also erased the stored copy.
		AccountManager.loadSavedAccount();
		assertFalse(AccountManager.isLoggedIn());
	}

	@Test
	public void connectServiceOpensPageOnceThenFindsItConnected_cancelFails() throws Exception {
		ensureLogin(true);
		Got first = new Got();
		AccountManager.connectService("Twitter", first);
		WebView view = page();
		follow(view, shadowOf(view).getLastLoadedUrl(), null);
		assertEquals("connected", first.get());

		Got second = new Got();
		// The same service named in a different case is found already connected: the callback
		// fires and no new page is started.
		AccountManager.connectService("twitter", second);
		assertEquals("connected", second.get());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		Got canceled = new Got();
		AccountManager.connectService("Facebook", canceled);
		((Activity) page().getContext()).onBackPressed();
		assertEquals("Add service canceled", ((Exception) canceled.get()).getMessage());

		// An account holding a bad token makes the connect request fail with an exception.
		AccountManager.currentAccount = new Account(new UserProfile(new JSONObject()), "bad", new ArrayList<String>());
		Got failed = new Got();
		AccountManager.connectService("twitter", failed);
		assertTrue(failed.get() instanceof Exception);
	}

	@Test
	public void deviceVerificationReachesServer() throws Exception {
		ensureLogin(true);
		AccountManager.currentAccount = null;
		assertNull(ensureLogin(true));	// verified: the device token no longer logs in
		final String id = DeviceInfo.getDeviceId();
		// The server's check count is taken before the calls, so the wait below can see that a new
		// check arrived.
		final int checks = GalveraService.checks(id);
		AccountManager.checkDeviceVerified();
		AccountManager.resetDeviceVerification();
		// Done once the server has counted another check and no longer marks the device verified;
		// a device login then works again.
		SdkTestSupport.waitFor(() -> GalveraService.checks(id) > checks && !GalveraService.verified(id), 20000);
		assertNotNull(ensureLogin(false));
	}
}
