/*
 * Hosts the mobile site in a WebView beneath a row of image buttons, one of which launches an
 * external barcode scanner and turns its result into a site search URL. On start it checks
 * connectivity and then either reopens the last saved on-site URL from shared preferences, shows
 * an embedded start-up page that redirects to the site, or shows an embedded offline page. The
 * nested WebViewClient keeps on-site links inside the WebView and hands tel:, mailto, buy-page and
 * off-site links to other apps. It records each finished on-site page as the resume point and
 * swaps in the offline page on host-lookup or connect errors. An access cookie is set in onCreate
 * and again in every onResume.
 */
package com.belvalix.directtextbookscan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;

public class MainActivity extends Activity {

	private WebView webView;
	private ConnectivityManager cm;

	//local preferences storage
	private SharedPreferences appPreferences;

	// no-connection HTML
	private String noConnectionHtml;
	/**
	 * Last on-site URL that finished loading, mirrored to the preferences key "lastUrlState" so
	 * the next launch resumes there; empty means nothing to resume.
	 */
	private String lastUrlState;
	/**
	 * HTML fragment that grows by one anchor per distinct on-site URL navigated to;
	 * visitedUrlsArray is the membership check that keeps entries from repeating.
	 */
	private String visitedUrls;
	/**
	 * Same URLs as visitedUrls, kept as a list so contains() can test for duplicates before
	 * appending.
	 */
	private ArrayList<String> visitedUrlsArray;
	/**
	 * Shared with MyWebViewClient, which turns cookie acceptance off when navigation leaves the
	 * site.
	 */
	private CookieManager cookieManager;
	/**
	 * Created once in onCreate; onResume syncs through this instance, so onCreate must run first.
	 */
	private CookieSyncManager cookieSyncManager;
	// start-up page that redirects to the mobile site
	private final static String DUMMY_PAGE = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><title>Shop for Used Textbooks, New Textbooks, Rental Textbooks & eBooks: Shelfwise Mobile</title><meta http-equiv=refresh content=\"0;url=http://m.shelfwise.example/index.php?access=app\"><meta name=\"description\" content=\"Shop for textbooks. Search the best online bookstores at once. Compare prices and find coupons for new textbooks, used textbooks, rental textbooks, college textbooks and ebooks.\"><meta name=\"keywords\" content=\"textbooks, text books, cheap textbooks, used textbooks, college textbooks, sell textbooks, textbook buyback, rent textbooks, renting textbooks, online textbooks, used books, isbn search, find isbn, buy textbooks, isbn 13, isbn 10, college books, ebooks\"><link rel=\"canonical\" href=\"http://www.shelfwise.example/\"><link rel=\"shortcut icon\" href=\"http://www.shelfwise.example/favicon.ico\"><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0\"><meta name=\"apple-mobile-web-app-capable\" content=\"yes\"><style type=\"text/css\">html,body,form,img,h1,h2,h3,h4,p,span,a{margin:0;padding:0;border:0}body{background-color:#000;font:14px 'droid sans',sans-serif;color:#FFF}p{line-height:20px;padding:0;margin:0;text-align:center}a{color:#FFF;text-decoration:none}</style></head><body onload=\"window.location = 'http://m.shelfwise.example/index.php?access=app'\"><p><br /><br /><a href=\"http://m.shelfwise.example/index.php?access=app\"><img width=\"238\" height=\"39\" border=0 alt=\"\" src=\"data:image/gif;base64,R0lGODdh7gAnAOMPAAAAACkpKT4+PltbW2xsbIODg4mJiY2NjaSkpLW1tcDAwM7OztjY2Ovr6/7+/v///ywAAAAA7gAnAAAE/hDISeskBQ/Lu/9gKI5kaZ5oqo5B8rzwk6x0bd94rtND82aDQeHVCOyOyKRyqRP8OIpHkUmtWq9JX8EzZGC/4LCYM5xNDAcDhfHYjN/w+M5HcdjtE+dCzu/7WQ9eEneEEy9/iImIATISBoR3agAuAoqWl2KMZo+QDpIuRpiio0uaE50OE2ykrK06q46QkowKrra3KQMPW7F2kgBDobjDxB8vwha6gsXMzRJDU8k+yM7VuD4PCMICLg+1JgMKCQri5AkEyAPj5AoB4ebmCW4AAezl9vMSBFGBCPTkwMatGzjOQj2C9hQIgVduXcB7Rt6ZWyguwbqK7RiSy8BBHTYF/gQ8eHwBskIBi+X+weMlQleMlw9QEIAZ4xuAmTEC4IyBjYERRjRfhJTQg+aQmPyCxqwAVOk+pTG7wTCyU6jUoE1h+psQgA3MBvnoeX0JdsLVmFkbkRgL002AtwIEuKNGwd0LBkGEYNtDz+WCDXYD5fXKd4DXvEeHunxhkW1UGUIYR15a90WQw4YfoDsq7/KhATsr6SMyoAVkzpMBZG4DGluoANgeLBgXYx5sGAxow3AzWd5ooWFDBLWZNIaZDoxNPpGQ3JBaCd1Ed+NqmR62oROSTtJMrzpQg4e2L3UREui86URf8L3dwGyb7u+/i6cgVMJH5S9E36dw9IFooEN1/nWMTF9N0B9PIDS3hhTOHQeAgvANhR5RpQGAQHUWnDTDXBFSyAEBbqAXxE/1UZgPZwB4JVpfJHKnWojhMffeUTZRgJMXNH54lwQAWjdgCQIwsIVjoSz2El0VQPibaBBC2ON8HPiwjAhPijAhdS56wA82wfFYIgUTQmNfjBZ4dRtlZQ4IIHtIfgBNKDHwcuaRwj2H5VBN2jlhN/a89qUITmQZwpVeBrIOSxXEhihTf0L3VYs1VoBTjh3gVJ56RJgQZDbQqUZSdjStaIydheJpJ0lyqaPgWQ/4KWgIVQ5KZqHGdXDhrIy+Kt5LGyppI0m+XlBfWpGC8CYwnxbQngQL/tCEXYKkevreg6d6U5yDhDq3KAixgpBtoNtWYOSUuT7rKGVHbbFjB0e5RC5/+QEQKAafhpCZGVdhJyBM4SIX7VFwVjvDVBVkKwEb0VgQFzLdfpCteR+w51KxEsxrwZVHpRhvlIc0618H2BS6wVF8cSHYTbERfGCcJSgZqE15zjBxwTHWo5C0xZ5ZLgkPf1kAQKoMiCJ4ul6JkwAuJQzqLtIqfa6cJSaN5KbfsApDyrVS16+MxwWgLJkxn7vVuXcefJdb/YXVsAc9ZzkhP9jxE1zDV3olwZboEOXVsuI1kLdq2PBdZaBOtws41lDVOwECZXVUHEyKbdlOOER8g00C/gXUc3k5XyIOw6IKeJxbmxOE8xFLP99VTsipS1Gh1zDcfDc/o/OowOZJHfc4ghTsfrWBtJtxOxEJ/MQGXwkE3kBsgRMBg4PbdfkbTT4Jm1NVlMWe1kvPruy6BTCJquPVukO1a7wrYxc+rTBF6n20yMLk4OMyxlBJFObScOHWfeXlv0H+A0wA8zCiFwUwL3QRwjnadEBYgeZ/FTvg/5AGQXf4TxgPzAsFJCg91Wiog0T5YDIGaEAN6oJ/J9ifNVYYh5nkYAgoZKEMl+DCG7iAYjPMIRN0AUISDAGHOgxiFpx2gpkAUYhIbMIPCpABJjYRA0yEYhOdKKYkWrEUHvOcD1KYd8UuevGLYAyjGL8QAQA7\" /><br />Starting up...<br /><br /><img alt=\"\" width=\"16\" height=\"11\" src=\"data:image/gif;base64,R0lGODlhEAALAIQdAAAAAJmZmRUVFRsbGwwMDJWVlZmZmX19fUpKSl9fXygoKISEhGxsbEVFRVxcXCYmJoKCgpaWlmpqag4ODhYWFgYGBnd3dxQUFAcHBysrKzg4OB8fHwkJCf///////////yH/C05FVFNDQVBFMi4wAwEAAAAh+QQFCwAfACwAAAAAEAALAAAFECAgjmRpnmiqrmzrvnAslyEAIfkEBQsAHwAsAAAAAAQACwAABRFgYRjicYwmehopu7bwe4pkCAAh+QQFCwAfACwAAAAACgALAAAFLSAgjothLEiSIN9nMIyRKErSvvFc37BM266eDojz7YK5Hy95LKZWS8OIZFqEAAAh+QQFCwAfACwAAAAAEAALAAAFOCAgjqQIRRFUAo3jNN8XSVK0Os/jxHN95zsZzVbC6XjD31HoKwKRTZIx2CNKn0zrqPWCalcmFCQEACH5BAULAB8ALAYAAAAKAAsAAAUoICCOZAlYy2JNFDV93wIvVFVR81zfebzjMZ0NKPMNewuWC2lCqUykEAAh+QQFCwAfACwAAAEAEAAJAAAFNSAgjmQJENdFfB+qspmmZReGXWx9s9q2aTrcJ8jzAW1C4qf3UyqZx90QWfy5Vq0UNjYzeUchACH5BAULAB8ALAAAAgAQAAcAAAUm4ERR0/eJpImKHEeZVPt+sVvPNyzntKzbvp7rNwrybivVqHRahgAAIfkEAQsAHwAsAAACABAABwAABQ0gII5kaZ5oqq5s654hADs=\" /></a></p></body></html>";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the findViewById calls below, or they return null.
		setContentView(R.layout.activity_main);

		// The offline page wraps its whole message in a link to the start URL, so tapping anywhere
		// retries once a connection exists.
		noConnectionHtml = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><title>Shop for Used Textbooks, New Textbooks, Rental Textbooks & eBooks: Shelfwise Mobile</title><meta name=\"description\" content=\"Shop for textbooks. Search the best online bookstores at once. Compare prices and find coupons for new textbooks, used textbooks, rental textbooks, college textbooks and ebooks.\"><meta name=\"keywords\" content=\"textbooks, text books, cheap textbooks, used textbooks, college textbooks, sell textbooks, textbook buyback, rent textbooks, renting textbooks, online textbooks, used books, isbn search, find isbn, buy textbooks, isbn 13, isbn 10, college books, ebooks\"><link rel=\"canonical\" href=\"http://www.shelfwise.example/\"><link rel=\"shortcut icon\" href=\"http://www.shelfwise.example/favicon.ico\"><meta http-equiv=\"Content-Type\" content=\"text/html;charset=utf-8\"><meta name=\"viewport\" content=\"width=device-width,initial-scale=1.0,maximum-scale=1.0\"><meta name=\"apple-mobile-web-app-capable\" content=\"yes\"><style type=\"text/css\">html,body,form,img,h1,h2,h3,h4,p,span,a{margin:0;padding:0;border:0}body{background-color:#000;font:14px 'droid sans',sans-serif;color:#FFF}p{line-height:20px;padding:0;margin:0;text-align:center}a{color:#FFF;text-decoration:none}b{color:#F55;font-size:16px}</style></head><body><p><br /><br /><a href=\"http://m.shelfwise.example/index.php?access=app\"><img width=\"238\" height=\"39\" border=0 alt=\"\" src=\"data:image/gif;base64,R0lGODdh7gAnAOMPAAAAACkpKT4+PltbW2xsbIODg4mJiY2NjaSkpLW1tcDAwM7OztjY2Ovr6/7+/v///ywAAAAA7gAnAAAE/hDISeskBQ/Lu/9gKI5kaZ5oqo5B8rzwk6x0bd94rtND82aDQeHVCOyOyKRyqRP8OIpHkUmtWq9JX8EzZGC/4LCYM5xNDAcDhfHYjN/w+M5HcdjtE+dCzu/7WQ9eEneEEy9/iImIATISBoR3agAuAoqWl2KMZo+QDpIuRpiio0uaE50OE2ykrK06q46QkowKrra3KQMPW7F2kgBDobjDxB8vwha6gsXMzRJDU8k+yM7VuD4PCMICLg+1JgMKCQri5AkEyAPj5AoB4ebmCW4AAezl9vMSBFGBCPTkwMatGzjOQj2C9hQIgVduXcB7Rt6ZWyguwbqK7RiSy8BBHTYF/gQ8eHwBskIBi+X+weMlQleMlw9QEIAZ4xuAmTEC4IyBjYERRjRfhJTQg+aQmPyCxqwAVOk+pTG7wTCyU6jUoE1h+psQgA3MBvnoeX0JdsLVmFkbkRgL002AtwIEuKNGwd0LBkGEYNtDz+WCDXYD5fXKd4DXvEeHunxhkW1UGUIYR15a90WQw4YfoDsq7/KhATsr6SMyoAVkzpMBZG4DGluoANgeLBgXYx5sGAxow3AzWd5ooWFDBLWZNIaZDoxNPpGQ3JBaCd1Ed+NqmR62oROSTtJMrzpQg4e2L3UREui86URf8L3dwGyb7u+/i6cgVMJH5S9E36dw9IFooEN1/nWMTF9N0B9PIDS3hhTOHQeAgvANhR5RpQGAQHUWnDTDXBFSyAEBbqAXxE/1UZgPZwB4JVpfJHKnWojhMffeUTZRgJMXNH54lwQAWjdgCQIwsIVjoSz2El0VQPibaBBC2ON8HPiwjAhPijAhdS56wA82wfFYIgUTQmNfjBZ4dRtlZQ4IIHtIfgBNKDHwcuaRwj2H5VBN2jlhN/a89qUITmQZwpVeBrIOSxXEhihTf0L3VYs1VoBTjh3gVJ56RJgQZDbQqUZSdjStaIydheJpJ0lyqaPgWQ/4KWgIVQ5KZqHGdXDhrIy+Kt5LGyppI0m+XlBfWpGC8CYwnxbQngQL/tCEXYKkevreg6d6U5yDhDq3KAixgpBtoNtWYOSUuT7rKGVHbbFjB0e5RC5/+QEQKAafhpCZGVdhJyBM4SIX7VFwVjvDVBVkKwEb0VgQFzLdfpCteR+w51KxEsxrwZVHpRhvlIc0618H2BS6wVF8cSHYTbERfGCcJSgZqE15zjBxwTHWo5C0xZ5ZLgkPf1kAQKoMiCJ4ul6JkwAuJQzqLtIqfa6cJSaN5KbfsApDyrVS16+MxwWgLJkxn7vVuXcefJdb/YXVsAc9ZzkhP9jxE1zDV3olwZboEOXVsuI1kLdq2PBdZaBOtws41lDVOwECZXVUHEyKbdlOOER8g00C/gXUc3k5XyIOw6IKeJxbmxOE8xFLP99VTsipS1Gh1zDcfDc/o/OowOZJHfc4ghTsfrWBtJtxOxEJ/MQGXwkE3kBsgRMBg4PbdfkbTT4Jm1NVlMWe1kvPruy6BTCJquPVukO1a7wrYxc+rTBF6n20yMLk4OMyxlBJFObScOHWfeXlv0H+A0wA8zCiFwUwL3QRwjnadEBYgeZ/FTvg/5AGQXf4TxgPzAsFJCg91Wiog0T5YDIGaEAN6oJ/J9ifNVYYh5nkYAgoZKEMl+DCG7iAYjPMIRN0AUISDAGHOgxiFpx2gpkAUYhIbMIPCpABJjYRA0yEYhOdKKYkWrEUHvOcD1KYd8UuevGLYAyjGL8QAQA7\" /><br /><br /><br /><b>NO DATA NETWORK CONNECTION</b><br /><br /><br />To use Shelfwise, make sure you have<br />a data connection, then restart or click <span style=\"color:#CCF;text-decoration:underline\">here</span>.</a></p></body></html>";
		visitedUrls = "";
		visitedUrlsArray = new ArrayList<String>();
		lastUrlState = "";

		//retrieve local "storage"
		appPreferences = getSharedPreferences("savedState", MODE_PRIVATE);
		// Replaces the blank value set just above with the saved URL; the "" default keeps it
		// empty on first run.
		lastUrlState = appPreferences.getString("lastUrlState", "");

		// Barcode scan button
		ImageView barcodeScanbtn = (ImageView) findViewById(R.id.barcodescanicon);
		// Request code 0 here is the one onActivityResult matches. If no installed app handles the
		// SCAN action, startActivityForResult throws, and the catch shows the exception text in a
		// toast.
		barcodeScanbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					Intent intent = new Intent("com.google.zxing.client.android.SCAN");
					// Asks the scanner to accept both QR codes and product barcodes.
					intent.putExtra("SCAN_MODE", "QR_CODE_MODE,PRODUCT_MODE");
					startActivityForResult(intent, 0);
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "ERROR:" + e, Toast.LENGTH_LONG).show();
				}
			}

		});

		// Title button
		ImageView titleBtn = (ImageView) findViewById(R.id.titleicon);
		// The title and search buttons both reload the same start URL, discarding the current
		// page.
		titleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl("http://m.shelfwise.example/index.php?access=app");
			}
		});

		// Search button
		ImageView searchBtn = (ImageView) findViewById(R.id.searchicon);
		searchBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				webView.loadUrl("http://m.shelfwise.example/index.php?access=app");
			}
		});

		/**
		 * WebView settings
		 */
		webView = (WebView) findViewById(R.id.webView1);

		// The client is set before any load so that the first navigation already passes through
		// shouldOverrideUrlLoading.
		webView.setWebViewClient(new MyWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		// Wide viewport and zoom are off so pages render at the device width set by the pages'
		// viewport meta tag.
		webView.getSettings().setUseWideViewPort(false);
		webView.getSettings().setSupportZoom(false);
		webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		/**
		 * Keep the soft keyboard working by requesting focus on touch
		 */
		webView.setFocusable(true);
		webView.setFocusableInTouchMode(true);
		webView.requestFocus(View.FOCUS_DOWN);
		// Requests focus on touch so text fields in the page can raise the soft keyboard;
		// returning false leaves the touch for the WebView to handle normally.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});

		// Back steps through WebView history; with no history it returns false, so the key reaches
		// the activity and its default handling.
		webView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					WebView webView = (WebView) v;

					switch (keyCode) {
					case KeyEvent.KEYCODE_BACK:
						if (webView.canGoBack()) {
							webView.goBack();
							return true;
						}
						break;
					}
				}
				return false;
			}
		});

		//set cookie with its domain
		this.cookieSyncManager = CookieSyncManager.createInstance(webView.getContext());
		this.cookieSyncManager.startSync();
		this.cookieManager = CookieManager.getInstance();
		this.cookieManager.setAcceptCookie(true);
		this.cookieManager.removeSessionCookie();
		// Cookie "access=app" scoped to the mobile host and marked HttpOnly, so page scripts
		// cannot read it.
		this.cookieManager.setCookie("http://m.shelfwise.example", "access=app ; Domain=m.shelfwise.example; HttpOnly");
		this.cookieSyncManager.sync();

		cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo() returns null when no network exists, which the left-hand test
		// guards. Any connected type counts. When connected, a saved URL is reopened directly;
		// otherwise the start-up page loads under the site's base URL and its meta refresh and
		// onload redirect to the start URL.
		if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
			// Doesn't matter if internet or wifi

			// load last state
			if ( lastUrlState!="") webView.loadUrl(lastUrlState);
			// show start-up page, which redirects to the mobile site
			else webView.loadDataWithBaseURL("http://m.shelfwise.example/index.php?access=app", DUMMY_PAGE,
			"text/html", "utf-8", "http://m.shelfwise.example/index.php?access=app");
			
		} else {
			// no internet
			webView.loadDataWithBaseURL("http://m.shelfwise.example/index.php?access=app", noConnectionHtml, "text/html", "utf-8","http://m.shelfwise.example/index.php?access=app");
			// Clears only the in-memory value; the preference written by onPageFinished is left
			// unchanged here.
			lastUrlState = "";

		}
	}

	/**
	 * Reached when the WebView's own key listener did not consume the key, for example when it
	 * lacks focus; applies the same back-through-history rule before deferring to the default.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean done;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && this.webView.canGoBack()) {
			this.webView.goBack();
			done = true;

		} else {
			done = super.onKeyDown(keyCode, event);
		}
		return done;
	}

	/**
	 * Re-enables cookie acceptance, which shouldOverrideUrlLoading turns off when leaving the
	 * site, and re-applies the access cookie after clearing session cookies.
	 */
	public void onResume() {
		super.onResume();
		CookieSyncManager.getInstance().sync();
		this.cookieManager = CookieManager.getInstance();
		this.cookieManager.setAcceptCookie(true);
		this.cookieManager.removeSessionCookie();
		this.cookieManager.setCookie("http://m.shelfwise.example", "access=app ; Domain=m.shelfwise.example; HttpOnly");
		this.cookieSyncManager.sync();
	}

	/**
	 * Both onPause and onStop stop cookie syncing; onResume restarts nothing but performs a
	 * one-off sync.
	 */
	public void onPause() {
		super.onPause();
		CookieSyncManager.getInstance().stopSync();
	}

	public void onStop() {
		super.onStop();
		CookieSyncManager.getInstance().stopSync();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		// Only a completed scan from request 0 is handled; a cancelled scan arrives with
		// RESULT_CANCELED and is ignored.
		if (requestCode == 0 && resultCode == RESULT_OK) {
			cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			// perform barcode action
			String contents = intent.getStringExtra("SCAN_RESULT");
			// Uri.encode percent-escapes the scanned text so it forms a single path segment; for
			// example "978-0-13-110362-7" passes unchanged, while "A B" becomes "A%20B".
			webView.loadUrl("http://m.shelfwise.example/search/" + Uri.encode(contents) + "?access=app");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Decides which navigations stay in the WebView and tracks the resume URL and the visited list
	 * held by the activity.
	 */
	private class MyWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// getHost() or getPath() can return null, for example for URLs without a host. The
			// NullPointerException that follows is caught, and the method returns true, so the
			// WebView does not load that URL.
			try {
				// Phone and mail links go to whichever app handles ACTION_VIEW. "mailto" is
				// matched without its colon, so any URL starting with those letters qualifies.
				if (url.startsWith("tel:")||url.startsWith("mailto")) { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); return true; }
				
				else if (Uri.parse(url).getHost().equals("shelfwise.example") ||
					Uri.parse(url).getHost().equals("www.shelfwise.example") ||
					Uri.parse(url).getHost().equals("m.shelfwise.example")) {
					// The buy page is excluded so it opens outside the app, like off-site links.
					if (!Uri.parse(url).getPath().equals("/buy.php")){
						if (!visitedUrlsArray.contains(url)) {
							visitedUrls+=("<a href=\""+url+"\">"+url+"</a><br>");
							visitedUrlsArray.add(url);
						}
						// Returning false lets the WebView load the on-site URL itself.
						return false;
					}
				}
			} catch (Exception e) {
				return true;
			}
			
			// no other case than external links or buy-link will arrive at this point
			cookieManager.setAcceptCookie(false); // cookie should be unused when leaving the domain
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		    startActivity(intent);
		    
			// Returning true stops the WebView from also loading the URL that was just handed to
			// another app.
			return true;
		}

		public void onPageFinished(WebView webview, final String url) {
			super.onPageFinished(webview, url);
			
			// The literal-first equals calls mean a null host or path simply fails the test
			// instead of throwing.
			if ("shelfwise.example".equals(Uri.parse(url).getHost()) ||
				"www.shelfwise.example".equals(Uri.parse(url).getHost()) ||
				"m.shelfwise.example".equals(Uri.parse(url).getHost())) {
				if (!"/buy.php".equals(Uri.parse(url).getPath())){
					// Saving only on-site, non-buy pages means the next launch never resumes on
					// the buy page or another site.
					lastUrlState = url;
					// store locally
					SharedPreferences.Editor editor = appPreferences.edit();
					editor.putString("lastUrlState", lastUrlState);
					// commit() writes synchronously, so the saved URL is on disk before the method
					// returns.
					editor.commit();
				}
			}
		}

		/**
		 * Only host-lookup and connect failures replace the page with the offline HTML; every
		 * other error code is left to the default handling.
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_CONNECT) {
				// Loads into the activity's webView field rather than the view parameter; both
				// refer to the single WebView this client is attached to.
				webView.loadDataWithBaseURL("http://m.shelfwise.example/index.php?access=app", noConnectionHtml, "text/html","utf-8", "http://m.shelfwise.example/index.php?access=app");
			}
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

}
