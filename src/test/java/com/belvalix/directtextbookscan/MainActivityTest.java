/*
 * Robolectric tests that drive the app's launcher activity through its icons, its WebView and
 * WebViewClient callbacks, the back key, its touch listener and the scanner result. Each test
 * starts a fresh activity through launch(), which takes the class from the manifest's launch
 * intent rather than naming it. Results are read from the WebView's shadow, either the last
 * loadUrl call or the last loadDataWithBaseURL page. Tests share state through the "savedState"
 * preferences file, key "lastUrlState", and through the process-wide CookieManager.
 */
package com.belvalix.directtextbookscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Expected as the base URL of the inline start-up and offline pages, and as the URL loaded by
	 * the title and search icons.
	 */
	private static final String HOME = "http://m.shelfwise.example/index.php?access=app";

	private final Application app = RuntimeEnvironment.getApplication();

	/** Starts the app as the launcher does: the package's launch intent, from the manifest. */
	private ActivityController<? extends Activity> launch() throws Exception {
		// The manifest must declare a launcher activity, or this intent is null and getComponent
		// throws.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// asSubclass throws ClassCastException if the launcher component is not an Activity.
		Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives create, start, resume and visible. The controller is returned so a caller
		// can run later lifecycle steps such as pause and resume.
		return Robolectric.buildActivity(activity, intent).setup();
	}

	private Activity start() throws Exception {
		return launch().get();
	}

	private static WebView webView(Activity activity) {
		return (WebView) activity.findViewById(R.id.webView1);
	}

	/**
	 * Null when nothing was loaded through loadDataWithBaseURL, which the returning-start test
	 * relies on.
	 */
	private static ShadowWebView.LoadDataWithBaseURL page(Activity activity) {
		return shadowOf(webView(activity)).getLastLoadDataWithBaseURL();
	}

	private static WebViewClient client(Activity activity) {
		return shadowOf(webView(activity)).getWebViewClient();
	}

	@Test
	public void onlineFirstStartShowsIconsAndStartUpPage() throws Exception {
		Activity activity = start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.barcodescanicon).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.titleicon).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.searchicon).getVisibility());
		// With no saved URL, the first start shows an inline page rather than calling loadUrl, so
		// the last loaded URL stays null.
		assertEquals(HOME, page(activity).baseUrl);
		assertTrue(page(activity).data.contains("Starting up..."));
		assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void returningStartLoadsTheSavedPage() throws Exception {
		String saved = "http://m.shelfwise.example/search/123?access=app";
		// commit() writes synchronously, so the saved URL is in place before the activity reads it
		// during start.
		app.getSharedPreferences("savedState", 0).edit().putString("lastUrlState", saved).commit();
		Activity activity = start();
		assertEquals(saved, shadowOf(webView(activity)).getLastLoadedUrl());
		assertNull(page(activity));
	}

	@Test
	public void offlineStartShowsTheNoConnectionPage() throws Exception {
		// A null active network makes the activity's connectivity check see no connection.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity activity = start();
		assertEquals(HOME, page(activity).baseUrl);
		assertTrue(page(activity).data.contains("NO DATA NETWORK CONNECTION"));
	}

	@Test
	public void scanIconStartsTheScannerAndItsResultIsSearched() throws Exception {
		Activity activity = start();
		activity.findViewById(R.id.barcodescanicon).performClick();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", request.intent.getAction());
		assertEquals("QR_CODE_MODE,PRODUCT_MODE", request.intent.getStringExtra("SCAN_MODE"));
		// Request code 0 is the code the activity's result handler must match.
		assertEquals(0, request.requestCode);

		// A cancelled scan must leave the WebView untouched.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(webView(activity)).getLastLoadedUrl());

		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "978 0/1"));
		// "978 0/1" is path-encoded before it is inserted between "/search/" and "?access=app", so
		// the space becomes %20 rather than + and the slash becomes %2F.
		assertEquals("http://m.shelfwise.example/search/978%200%2F1?access=app", shadowOf(webView(activity)).getLastLoadedUrl());
	}

	@Test
	public void scanWithoutScannerAppShowsAnError() throws Exception {
		Activity activity = start();
		// With activity checking on, starting an intent that nothing resolves throws
		// ActivityNotFoundException, which the app must catch and report in a toast.
		shadowOf(app).checkActivities(true);
		activity.findViewById(R.id.barcodescanicon).performClick();
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("ERROR:"));
	}

	@Test
	public void titleAndSearchIconsLoadTheHomePage() throws Exception {
		for (int icon : new int[] { R.id.titleicon, R.id.searchicon }) {
			// A fresh activity on each pass keeps the first icon's loadUrl from satisfying the
			// second icon's assertion.
			Activity activity = start();
			activity.findViewById(icon).performClick();
			assertEquals(HOME, shadowOf(webView(activity)).getLastLoadedUrl());
		}
	}

	@Test
	public void backGoesBackInTheWebViewOrLeaves() throws Exception {
		Activity activity = start();
		// With two history entries, back can go back exactly once.
		shadowOf(webView(activity)).pushEntryToHistory(HOME);
		shadowOf(webView(activity)).pushEntryToHistory("http://m.shelfwise.example/search/1?access=app");
		pressBack(activity);
		assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
		assertFalse(activity.isFinishing());

		// There is nothing left to go back to, so the count stays at 1 and the activity finishes
		// instead.
		pressBack(activity);
		assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Sends both the down and the up event, so a handler on either one is exercised.
	 */
	private static void pressBack(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void linksOnTheSiteStayAndOthersOpenTheBrowserWithoutCookies() throws Exception {
		Activity activity = start();
		WebViewClient client = client(activity);
		WebView webView = webView(activity);
		// A site-host URL returns false, so the WebView loads it itself.
		assertFalse(client.shouldOverrideUrlLoading(webView, "http://m.shelfwise.example/search/1?access=app"));
		// A string with no scheme is consumed without starting any activity.
		assertTrue(client.shouldOverrideUrlLoading(webView, "not a link"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		for (String url : new String[] { "tel:5551234", "mailto:help@shelfwise.example" }) {
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, opened.getAction());
			assertEquals(url, opened.getDataString());
		}
		// tel: and mailto: links must not turn off cookie acceptance.
		assertTrue(CookieManager.getInstance().acceptCookie());

		// Both a non-mobile site page and a foreign host leave the app for the browser.
		for (String url : new String[] { "http://www.shelfwise.example/buy.php?id=1", "http://bookshop.example/book/1" }) {
			assertTrue(client.shouldOverrideUrlLoading(webView, url));
			Intent browser = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals(url, browser.getDataString());
			assertFalse(CookieManager.getInstance().acceptCookie());
			// Cookies are turned back on so that the next URL's assertFalse reflects that URL
			// alone.
			CookieManager.getInstance().setAcceptCookie(true);
		}
	}

	@Test
	public void finishedSitePagesAreRememberedButNotBuyOrOtherHosts() throws Exception {
		Activity activity = start();
		String page = "http://www.shelfwise.example/search/1?access=app";
		// The page to keep is finished first, so saving either of the two later URLs would
		// overwrite it and fail the assertion.
		client(activity).onPageFinished(webView(activity), page);
		client(activity).onPageFinished(webView(activity), "http://m.shelfwise.example/buy.php?id=1");
		client(activity).onPageFinished(webView(activity), "http://bookshop.example/book/1");
		assertEquals(page, app.getSharedPreferences("savedState", 0).getString("lastUrlState", ""));
	}

	@Test
	public void hostLookupAndConnectErrorsShowTheNoConnectionPage() throws Exception {
		// These are WebViewClient's ERROR_HOST_LOOKUP, ERROR_CONNECT and ERROR_TIMEOUT. Only the
		// first two must show the offline page.
		for (int code : new int[] { -2, -6, -8 }) {
			Activity activity = start();
			client(activity).onReceivedError(webView(activity), code, "error", HOME);
			// For -8, page() still returns the start-up page from the fresh online start, so
			// contains yields false rather than throwing.
			assertEquals(code != -8, page(activity).data.contains("NO DATA NETWORK CONNECTION"));
		}
	}

	@Test
	public void siteCookieIsSetAtStartAndOnResume() throws Exception {
		ActivityController<? extends Activity> controller = launch();
		assertTrue(CookieManager.getInstance().getCookie("http://m.shelfwise.example").contains("access=app"));
		// Clearing the cookies and then pausing and resuming checks that the cookie is also set in
		// onResume, not only at creation.
		CookieManager.getInstance().removeAllCookie();
		controller.pause().resume();
		assertTrue(CookieManager.getInstance().getCookie("http://m.shelfwise.example").contains("access=app"));
	}

	@Test
	public void touchDownOrUpGivesTheWebViewFocus() throws Exception {
		Activity activity = start();
		View.OnTouchListener listener = shadowOf(webView(activity)).getOnTouchListener();
		for (int action : new int[] { MotionEvent.ACTION_MOVE, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			View view = new View(activity);
			view.setFocusableInTouchMode(true);
			((ViewGroup) webView(activity).getParent()).addView(view);
			// The listener focuses whatever view it is given, here a focusable sibling added to
			// the WebView's parent, and must return false so the WebView still handles the event.
			assertFalse(listener.onTouch(view, MotionEvent.obtain(0, 0, action, 0, 0, 0)));
			// DOWN and UP give the view focus; MOVE does not.
			assertEquals(action != MotionEvent.ACTION_MOVE, view.hasFocus());
		}
	}
}
