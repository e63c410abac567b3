package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.vending.billing.PlayBilling;

import java.util.ArrayList;
import java.util.Locale;

import net.dravivan.sdk.model.ItemActive;
import net.dravivan.sdk.model.ItemCategory;
import net.dravivan.sdk.model.ItemInfo;
import net.dravivan.sdk.model.ItemPurchase;

import org.json.JSONObject;

/**
 * The item store screen: a web page that gets the store's items from getItems() and buys them
 * through purchase(productId), both called from the page's script as "SDK".
 */
public class ItemStoreActivity extends Activity
{
	/**
	 * Holds the item data that getItems reads and that purchase updates; each activity object has
	 * its own.
	 */
	private final ItemStore mItemStore = new ItemStore();
	private String mUrl;
	private ProgressBar mProgressBar;
	private WebView mWebView;

	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final String token = AppC.getToken();
		// The token is URI-encoded so spaces or ampersands in it can't break the query; a token "a
		// b" is sent as "a%20b". The locale part is only the language code, such as "en".
		mUrl = Const.WEB_ITEM_STORE
				+ "?token=" + Uri.encode(token)
				+ "&locale=" + Locale.getDefault().getLanguage();

		mWebView = new WebView(this);

		final RelativeLayout baseLayout = new RelativeLayout(this);
		// Black at alpha 0x88 (136 of 255, about 53% opaque) as the backdrop behind the page.
		baseLayout.setBackgroundColor(Color.parseColor("#88000000"));
		final FrameLayout.LayoutParams fplp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

		final RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		baseLayout.addView(mWebView, rllp);
		setContentView(baseLayout, fplp);

		// The spinner goes into the window's content frame, above baseLayout, so it stays centred
		// over the page instead of being laid out inside it.
		final ViewGroup view = findViewById(android.R.id.content);
		this.mProgressBar = new ProgressBar(getApplicationContext());
		this.mProgressBar.setIndeterminate(true);
		this.mProgressBar.setVisibility(View.VISIBLE);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER;
		view.addView(mProgressBar, lp);

		// Exposes this activity's @JavascriptInterface methods (getItems, purchase, close) to page
		// script as window.SDK; the WebView calls them on its own background thread, not the UI
		// thread.
		mWebView.addJavascriptInterface(this, "SDK");

		mWebView.setWebViewClient(new CustomWebViewClient());
		mWebView.setWebChromeClient(new CustomWebChromeClient());
		mWebView.setVerticalScrollbarOverlay(true);

		final WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE makes each load go to the network, so the page is fetched fresh every time
		// the screen opens.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Each item's price and currency from billing's product details, before the page gets them.
		final DB db = new DB(this);
		// When billing returns null details for a product, that item's stored row is left
		// untouched, so the page still lists it with its earlier values.
		for (ItemPurchase item : mItemStore.findItemInfoAll(this)) {
			final JSONObject details = PlayBilling.getProductDetails(this, item.productId);
			if (details != null) {
				item.setJson(details);
				db.storeItemPurchase(item);
			}
		}
		mWebView.loadUrl(mUrl);
		mWebView.requestFocus();
	}
	@Override
	public void onDestroy() {
		// The clients are detached after stopLoading and before destroy, so no further page
		// callback reaches the spinner helpers or close on a torn-down activity.
		if (mWebView != null) {
			mWebView.stopLoading();
			mWebView.setWebChromeClient(null);
			mWebView.setWebViewClient(null);
			mWebView.removeAllViews();
			mWebView.destroy();
		}
		mUrl = null;
		mWebView = null;
		mProgressBar = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back closes the store instead of stepping back through the WebView's history; other keys
		// fall through to the default handling.
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_BACK:
				close();
				return false;
			default:
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The store's categories with their items, as a JSON array (ItemCategory.toJsons). Once any
	 * active items are set, only those items and the categories holding them are given.
	 */
	@JavascriptInterface
	public String getItems() {
		// Runs on the WebView's bridge thread, and the actives, items and categories are queried
		// anew on every call.
		final Context context = getApplicationContext();
		final ArrayList<ItemActive> actives = mItemStore.getActiveCategories(context);
		final ArrayList<ItemPurchase> items = mItemStore.findItemInfoAll(context);

		ArrayList<ItemCategory> categories = new ArrayList<ItemCategory>();
		// Items are matched to each category by categoryKey, so the work grows as categories ×
		// items. With actives [(coin, i1)] and categories coin and gem, coin keeps only i1 and
		// gem, left empty, is dropped. With no actives, every category is kept, even one with no
		// items.
		for (ItemInfo itemInfo : mItemStore.getItems(context)) {
			ArrayList<ItemPurchase> categoryItems = new ArrayList<ItemPurchase>();
			for (ItemPurchase item : items) {
				if (itemInfo.key.equals(item.categoryKey) && isActive(actives, itemInfo.key, item.id)) {
					categoryItems.add(item);
				}
			}
			if (actives.isEmpty() || !categoryItems.isEmpty()) {
				categories.add(new ItemCategory(itemInfo.id, itemInfo.key, itemInfo.name,
						categoryItems, itemInfo.count, itemInfo.storeTime));
			}
		}
		return ItemCategory.toJsons(categories).toString();
	}

	/**
	 * An empty list means no filter, so every item counts as active; otherwise the pair (category
	 * key, item id) must equal an entry exactly, case included.
	 */
	private static boolean isActive(ArrayList<ItemActive> actives, String key, String itemId) {
		if (actives.isEmpty()) {
			return true;
		}
		for (ItemActive active : actives) {
			if (active.key.equals(key) && active.itemId.equals(itemId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Buys the item through billing. Only a paid answer adds the item's count to its category
	 * (synced) and logs the purchase; either way the page's onPurchased(productId, paid) is called.
	 */
	@JavascriptInterface
	public void purchase(final String productId) {
		final Context context = getApplicationContext();
		final ItemPurchase item = mItemStore.getItemPurchase(context, productId);
		// An unknown product is ignored.
		if (item == null) {
			return;
		}
		// The order log goes out before billing is asked, so an attempt is logged whether or not
		// it ends up paid.
		mItemStore.sendLog(ItemStore.ACTION_ORDER, item);

		// The outcome is taken from the call's return value; since script calls arrive off the UI
		// thread, the reply to the page below has to be posted back to that thread.
		final boolean paid = PlayBilling.purchase(this, productId);
		if (paid) {
			mItemStore.addItemCount(context, item.categoryKey, item.itemCount, true);
			mItemStore.sendLog(ItemStore.ACTION_PURCHASE, item);
		}
		// WebView methods must run on the UI thread. By the time this runs the activity may have
		// been destroyed, which is why mWebView is checked for null.
		runOnUiThread(new Runnable() {
			public void run() {
				if (mWebView != null) {
					// JSONObject.quote makes the id a quoted, escaped script string; productId
					// coin_100 with paid true gives javascript:onPurchased("coin_100",true).
					mWebView.loadUrl("javascript:onPurchased(" + JSONObject.quote(productId) + "," + paid + ")");
				}
			}
		});
	}

	@JavascriptInterface
	public void close() {
		AppC.closedItemStoreView();
		finish();
	}

	/**
	 * Both helpers act only on a change of state: the spinner starts VISIBLE, so the first
	 * onPageStarted does nothing, and after onDestroy the null field turns them into no-ops.
	 */
	private void showProgressBar () {
		if (mProgressBar != null && mProgressBar.getVisibility() == View.GONE) {
			Utils.uiThread(new Runnable() {
				public void run() {
					ItemStoreActivity.this.mProgressBar.setIndeterminate(true);
					ItemStoreActivity.this.mProgressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	private void hideProgressBar () {
		if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
			Utils.uiThread(new Runnable() {
				public void run() {
					ItemStoreActivity.this.mProgressBar.setIndeterminate(false);
					ItemStoreActivity.this.mProgressBar.setVisibility(View.GONE);
				}
			});
		}
	}

	class CustomWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			showProgressBar();
		}
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// http and https links load inside the WebView (false); every other URL is handled
			// here, and the final true stops the WebView from loading it.
			if (url.startsWith("http:") || url.startsWith("https:")) {
				return false;
			} else if (url.startsWith("appcsdk://close")) {
				close();
			} else {
				// Other schemes, such as tel: or mailto:, go to whichever app handles ACTION_VIEW;
				// if none does, the exception is swallowed and the link does nothing.
				try {
					final Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				} catch (Exception ex) {
				}
			}

			//Override
			return true;
		}
		@Override
		public void onPageFinished(WebView view, String url) {
			hideProgressBar();
		}
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// The description is appended directly, with no space after "network error".
			Toast.makeText(getApplicationContext(), "network error" + description, Toast.LENGTH_LONG).show();
		}
	}
	class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged (WebView view, int progress) {
			// Above 70% the spinner is hidden without waiting for onPageFinished, so a load
			// reaching 71 hides it; a later onPageStarted can show it again.
			if (progress > 70) {
				hideProgressBar();
			}
		}
	}
}
