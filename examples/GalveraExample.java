/*
 * Example, not a test: runs the Galvera account SDK against the stub server and prints what happens
 * (device login, logout, login through the sign-in page, connecting a service).
 * Run it with: mvn -B -ntp test -Dtest=GalveraExample
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvera.Galvera.account.Account;
import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.account.ConnectCallback;
import com.galvera.Galvera.account.LoginListener;
import com.galvera.Galvera.communication.ContextHolder;
import com.galvera.Galvera.config.ClientConfig;
import com.galvera.Galvera.view.AuthActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicReference;

import net.dravivan.sdk.SdkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.GalveraService;
import stubserver.StubServer;

/**
 * No overview here; see the comments below.
 */
@RunWith(RobolectricTestRunner.class)
public class GalveraExample {
	/**
	 * Holds the latest outcome text from the listener or the connect callback. print waits until
	 * it is non-null and then resets it to null, so each print shows only the outcome of the step
	 * just before it.
	 */
	private final AtomicReference<String> said = new AtomicReference<String>();

	/**
	 * Turns a login outcome into text in said. Both methods return true, so the listener is
	 * dropped after one outcome; that is why login() below passes it again.
	 */
	private final LoginListener listener = new LoginListener() {
		public boolean onLogin(Account account) {
			said.set("logged in: " + (account == null ? null : account.toJson()));
			return true;
		}

		public boolean onError(Exception e) {
			said.set("login failed: " + e.getMessage());
			return true;
		}
	};

	private final ConnectCallback connectCallback = new ConnectCallback() {
		public void onConnected() {
			said.set("connected");
		}

		public void onConnectFailed(Exception e) {
			said.set("connect failed: " + e.getMessage());
		}
	};

	@Test
	public void run() throws Exception {
		// ActivityLauncher and DeviceInfo read the held context, so the context and the client
		// settings are set before the first AccountManager call.
		System.out.println("stub server at " + StubServer.start());
		ContextHolder.setContext(RuntimeEnvironment.getApplication());
		ClientConfig.clientId = GalveraService.CLIENT_ID;
		ClientConfig.clientSecret = GalveraService.CLIENT_SECRET;
		ClientConfig.redirectUri = "x-sumoroll://galvera-auth";

		System.out.println("ensureLogin(true) on a new device...");
		AccountManager.ensureLogin(true, listener);
		print();

		AccountManager.addLogoutListener(account -> {
			System.out.println("  logged out: " + account.toJson());
			return true;
		});
		AccountManager.logout();

		System.out.println("login() through the sign-in page, as user \"ann\"...");
		AccountManager.login(listener);
		WebView page = page();
		// The sign-in page URL is split at '?' into address and query, and the query is posted
		// back as the form with the user added. For example,
		// ".../oauth/authorize?response_type=code&client_id=X&redirect_uri=Y" posts
		// "response_type=code&client_id=X&redirect_uri=Y&username=ann" to ".../oauth/authorize".
		String[] url = shadowOf(page).getLastLoadedUrl().split("\\?");
		follow(page, url[0], url[1] + "&username=ann");
		print();

		System.out.println("connectService(\"twitter\")...");
		AccountManager.connectService("twitter", connectCallback);
		page = page();
		// The connection page is followed with a plain request (form is null), and its redirect
		// goes to the page's WebViewClient like the sign-in redirect.
		follow(page, shadowOf(page).getLastLoadedUrl(), null);
		print();
		System.out.println("connectService(\"twitter\") again...");
		AccountManager.connectService("twitter", connectCallback);
		print();
		// getNextStartedActivity reports whether the second connectService call recorded another
		// activity start after page() consumed the first one.
		System.out.println("  connection page opened again: " + (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null));
	}

	private void print() {
		// getAndSet(null) reads and clears in one atomic step, so an outcome written between a
		// separate read and clear cannot be lost.
		SdkTestSupport.waitFor(() -> said.get() != null, 20000);
		System.out.println("  " + said.getAndSet(null));
	}

	/** The activity that the SDK started, with its WebView. */
	private static WebView page() {
		// Waits for a recorded activity start; getNextStartedActivity then consumes it, so a later
		// page() call sees only newer starts.
		SdkTestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 20000);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// Building AuthActivity with the SDK's intent runs its onCreate, which makes a WebView the
		// only child of the content view and loads the page. That is why child 0 is the WebView.
		Activity activity = Robolectric.buildActivity(AuthActivity.class, intent).setup().get();
		WebView page = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		System.out.println("  page: " + shadowOf(page).getLastLoadedUrl());
		return page;
	}

	/** Plays the user on the page (posting form if given) and hands the redirect to the page's WebViewClient, as the WebView would. */
	private static void follow(WebView page, String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header can be read here and handed to the
		// client the way a WebView navigation would arrive.
		conn.setInstanceFollowRedirects(false);
		if (form != null) {
			conn.setDoOutput(true);
			// Setting doOutput and writing a body makes HttpURLConnection send a POST instead of a
			// GET.
			conn.getOutputStream().write(form.getBytes("UTF-8"));
		}
		String redirect = conn.getHeaderField("Location");
		System.out.println("  page redirects to " + redirect);
		// AuthWebViewClient acts only on a URL starting with the redirect uri: it ends the
		// activity, or first exchanges the code.
		shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, redirect);
	}
}
