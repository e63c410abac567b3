package net.dravivan.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.util.Locale;

public class RecoverRestoreActivity extends Activity
{
	private String mUrl;
	/**
	 * Added to baseLayout after the web view, so it covers the page; the web chrome client checks
	 * its visibility while the page loads.
	 */
	private ImageView mSplashImageView;
	/**
	 * Set to null in onDestroy, so show and hide calls arriving after that are skipped by their
	 * null checks.
	 */
	private ProgressBar mProgressBar;
	private WebView mWebView;

	@SuppressLint("JavascriptInterface")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		final String token = AppC.getToken();
		// Only the token is percent-encoded; the language code from the default locale goes in as
		// it is.
		mUrl = Const.WEB_RECOVER_RESTORE
				+ "?token=" + Uri.encode(token)
				+ "&locale=" + Locale.getDefault().getLanguage();

		// The field is still null on a fresh instance, so the view setup runs then; loadUrl below
		// runs in either case.
		if(mWebView == null) {
			mWebView = new WebView(this);

	        final RelativeLayout baseLayout = new RelativeLayout(this);
	        baseLayout.setBackgroundColor(Color.parseColor("#88000000"));
	        final FrameLayout.LayoutParams fplp = new FrameLayout.LayoutParams(
	                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

	        final RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	        baseLayout.addView(mWebView, rllp);
	        setContentView(baseLayout, fplp);

	        final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
	                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
	        mSplashImageView = new ImageView(this);
	        // RelativeLayout draws children in the order they are added, so this image view lies
	        // above the web view.
	        baseLayout.addView(mSplashImageView, rlp);

	        final ViewGroup view = findViewById(android.R.id.content);
	        int style = android.R.attr.progressBarStyle;
	        // Built with the platform's standard progress bar style attribute; it sits in the
	        // content frame above baseLayout and starts visible.
	        this.mProgressBar = new ProgressBar(getApplicationContext(), null, style);
			this.mProgressBar.setIndeterminate(true);
			this.mProgressBar.setVisibility(View.VISIBLE);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER;
			view.addView(mProgressBar, lp);

			final WebSettings settings = mWebView.getSettings();
			settings.setJavaScriptEnabled(true);
			// Lets page script call moveWeb and close, the methods marked @JavascriptInterface, as
			// SDK.moveWeb and SDK.close; WebView runs such calls off the main thread.
			mWebView.addJavascriptInterface(this, "SDK");

			mWebView.setWebViewClient(new CustomWebViewClient());
			mWebView.setWebChromeClient(new CustomWebChromeClient());
			mWebView.setVerticalScrollbarOverlay(true);

			final WebSettings webSettings = mWebView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
			// Asks the web view to keep entered passwords and form data.
			webSettings.setSavePassword(true);
			webSettings.setSaveFormData(true);
			mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		}
        mWebView.loadUrl(mUrl);
        mWebView.requestFocus();
	}
	@Override
	public void onDestroy() {
		// The cleanup below runs after onDestroy has returned and cleared the field, so it keeps
		// its own reference to the web view.
		final WebView mWebView = this.mWebView;
		try {
		    Utils.uiThread(new Runnable() {
		        public void run() {
					ViewGroup parent = findViewById(android.R.id.content);

					// Drawables are cleared while the views are still attached, because
					// removeAllViews below detaches the tree that clearImage walks.
					clearImage(parent);
					parent.removeAllViews();

					if(mWebView != null) {
						mWebView.stopLoading();
						// Passing true also removes the cache files on disk, not only the
						// in-memory cache.
						mWebView.clearCache(true);
						mWebView.clearHistory();
		                mWebView.setWebChromeClient(null);
		                mWebView.setWebViewClient(null);
		                unregisterForContextMenu(mWebView);
		                mWebView.removeAllViews();
		                mWebView.destroy();
		            }
		        }
            });
			// Pauses the calling thread for 100 ms; any exception from posting or from an
			// interrupted sleep is ignored so that the fields are still cleared and
			// super.onDestroy runs.
			Thread.sleep(100);
		}	catch (Exception ex) {
		}

		mUrl = null;
		this.mWebView = null;
		mProgressBar = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the down event of the back key is taken; it closes the screen and returns false, so
		// the event is not reported as handled, while other keys go to the default handling.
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
	@JavascriptInterface
	public void moveWeb(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
	
	@JavascriptInterface
	public void close() {
		AppC.closedRecoverRestore();
		finish();
	}
	/**
	 * Walks the tree depth first, dropping image, progress, thumb and background drawables;
	 * ImageButton is tested before ImageView because it is a subclass of it.
	 */
	private static final void clearImage(final View view) {
		if (view instanceof ImageButton) {
			((ImageButton) view).setImageDrawable(null);
		} else if (view instanceof ImageView) {
			((ImageView) view).setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			final SeekBar v = (SeekBar) view;
			v.setProgressDrawable(null);
			v.setThumb(null);
		}
		view.setBackgroundDrawable(null);
		if (view instanceof ViewGroup) {
			final ViewGroup vg = (ViewGroup) view;
			final int count = vg.getChildCount();
			for (int i = 0; i < count; i++) {
				clearImage(vg.getChildAt(i));
			}
		}
	}

	/**
	 * Visibility is checked on the calling thread, but the change is applied later on the main
	 * thread through Utils.uiThread, so two quick calls can both post before either runs.
	 */
	private void showProgressBar () {
		if (mProgressBar != null && mProgressBar.getVisibility() == View.GONE) {
			Utils.uiThread(new Runnable() {
				public void run() {
					RecoverRestoreActivity.this.mProgressBar.setIndeterminate(true);
					RecoverRestoreActivity.this.mProgressBar.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	private void hideProgressBar () {
		if (mProgressBar != null && mProgressBar.getVisibility() == View.VISIBLE) {
			Utils.uiThread(new Runnable() {
				public void run() {
					RecoverRestoreActivity.this.mProgressBar.setIndeterminate(false);
					RecoverRestoreActivity.this.mProgressBar.setVisibility(View.GONE);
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
	        // Returning false lets the web view load http and https pages itself; each other
	        // branch returns true, so the web view does not load those URLs.
	        if (url.startsWith("http:") || url.startsWith("https:")) {
				return false;
	        } else if (url.startsWith("appcsdk://close")) {
				close();
	        } else if (url.startsWith("appcsdk://restored")) {
				final String[] datas = url.split("token=");
				final String token = datas.length > 1 ? datas[1] : "";
				if (!TextUtils.isEmpty(token)) {
					AppC.restored(token);
				}
	        } else if (url.startsWith("appcsdk://reset")) {
	        	String token = "";
				// Unlike the restored branch, this needs exactly one token=: a URL with none, or
				// with two, gives an empty token, which is still passed to AppC.reset before
				// closing.
				String[] datas = url.split("token=");
				if (datas.length == 2) {
					token = datas[1];
				}
				AppC.reset(token);
				close();
	        } else {
				// Any other scheme is handed to the system; an exception, such as when no app
				// handles the URL, is ignored and the page stays as it is.
				try {
					final Uri uri = Uri.parse(url);
		            Intent intent=new Intent(Intent.ACTION_VIEW, uri);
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
	    	// The description follows the text with no separator between them.
	    	Toast.makeText(getApplicationContext(), "network error" + description, Toast.LENGTH_LONG).show();
	    }  
	}
	class CustomWebChromeClient extends WebChromeClient {
		@Override
	    public void onProgressChanged (WebView view, int progress) {
	        if (progress > 40 && RecoverRestoreActivity.this.mSplashImageView.getVisibility() == View.VISIBLE) {
	        	anim();
	        }
			// Hides the spinner once progress passes 70 out of 100, before onPageFinished arrives;
			// hideProgressBar does nothing if it is already gone.
			if (progress > 70) {
		        hideProgressBar();
			}
	    }
	    public abstract class AnimationAbstract implements Animation.AnimationListener {
	        @Override public void onAnimationStart(Animation animation) {}
	        @Override public void onAnimationRepeat(Animation animation) {}
	    }
	    private void anim() {
	        if (RecoverRestoreActivity.this.mSplashImageView.getAnimation() != null) {
            }
	    }
	}
}
