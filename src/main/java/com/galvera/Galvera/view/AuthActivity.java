/*
 * Runs the browser step of sign-in or service connection. onCreate builds the page URL from the
 * launch intent's extras, and AuthWebViewClient watches navigations for one starting with the
 * redirect uri. For AUTH, such a redirect leads to exchange, which POSTs the code to the token URL
 * and ends with the response; otherwise the activity ends at once. end sets the result, finishes
 * the activity and calls ActivityLauncher.finished, which passes the result to the callback held
 * since launch.
 */
package com.galvera.Galvera.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvera.Galvera.account.AccountManager;
import com.galvera.Galvera.communication.http.ApiClient;
import com.galvera.Galvera.communication.http.ObjectResponseHandler;
import com.galvera.Galvera.config.ServerUrls;
import com.galvera.Galvera.view.ActivityLauncher.LaunchTarget;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the sign-in page (AUTH) or the add-connection page (ADD_CONNECTION) and ends when the page
 * goes to the redirect uri: 2 success, 1 failure, 0 back. For AUTH the code from the redirect is
 * exchanged for the token JSON, handed on as the Bundle's "data".
 */
public class AuthActivity extends Activity {
	private boolean mAuth;
	private String mRedirectUri;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		// Any target other than "AUTH", including a missing extra, is treated as the
		// add-connection page.
		mAuth = LaunchTarget.AUTH.name().equals(intent.getStringExtra("target"));
		mRedirectUri = intent.getStringExtra("redirect_uri");
		String url;
		if (mAuth) {
			url = ApiClient.addQueryParameter(ServerUrls.getUrl("kGalveraAuthURLKey"), "response_type", "code");
			url = ApiClient.addQueryParameter(url, "client_id", intent.getStringExtra("client_id"));
		} else {
			url = ApiClient.addQueryParameter(ServerUrls.getUrl("kGalveraAddConnectionURLKey"), "service", intent.getStringExtra("service"));
			// getAccount() is dereferenced here, so this path needs a logged-in account.
			url = ApiClient.addQueryParameter(url, "access_token", AccountManager.getAccount().getAccessToken());
		}
		// Both pages get the same redirect uri that shouldOverrideUrlLoading later matches.
		url = ApiClient.addQueryParameter(url, "redirect_uri", mRedirectUri);

		WebView webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new AuthWebViewClient());
		setContentView(webView);
		webView.loadUrl(url);
	}

	@Override
	public void onBackPressed() {
		end(0, null);
	}

	private void end(int result, Bundle data) {
		Intent intent = new Intent();
		if (data != null) {
			intent.putExtras(data);
		}
		setResult(result, intent);
		finish();
		// finished runs after setResult and finish. It clears the launcher's callback before
		// calling it, so a second end, such as back pressed during an exchange, reaches no
		// callback.
		ActivityLauncher.finished(result, intent, data);
	}

	/**
	 * Swaps the code for the token JSON at the token URL.
	 */
	private void exchange(String code) {
		Intent intent = getIntent();
		JSONObject params = new JSONObject();
		try {
			params.put("grant_type", "authorization_code");
			params.put("code", code);
			params.put("client_id", intent.getStringExtra("client_id"));
			params.put("client_secret", intent.getStringExtra("client_secret"));
			params.put("redirect_uri", mRedirectUri);
		} catch (JSONException e) {
			// Ignored, should never happen
		}
		ApiClient.sendJsonRequest(ApiClient.HttpMethod.POST, ServerUrls.getUrl("kGalveraAccessTokenURLKey"), params, new ObjectResponseHandler() {
			@Override
			public void onSuccess(Object data) {
				Bundle bundle = new Bundle();
				// The token response is passed on as its JSON text under the key "data".
				bundle.putString("data", data.toString());
				end(2, bundle);
			}

			@Override
			public void onFailure(Exception exception) {
				// Network errors, non-2xx answers and unparseable JSON all end the activity with 1
				// and no data.
				end(1, null);
			}

			@Override
			public void onProgress(long bytesWritten) {
				// Progress
			}
		});
	}

	class AuthWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith(mRedirectUri)) {
				return false;
			}
			Uri uri = Uri.parse(url);
			// An error parameter takes precedence over a code in the same redirect.
			if (uri.getQueryParameter("error") != null) {
				end(1, null);
			} else if (mAuth) {
				exchange(uri.getQueryParameter("code"));
			} else {
				end(2, null);
			}
			// Returning true keeps the WebView from trying to load the redirect uri itself.
			return true;
		}
	}
}
