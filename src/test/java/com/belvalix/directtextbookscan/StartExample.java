/*
 * Launches the manifest's launcher activity under Robolectric and prints the component name, the
 * three icon resource names, and the start page's base URL and title, with no assertions.
 */
package com.belvalix.directtextbookscan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android's launcher does and prints what the start screen holds. */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Class<? extends Activity> name = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(name, intent).setup().get();

		System.out.println("Started " + intent.getComponent().flattenToShortString());
		for (int icon : new int[] { R.id.barcodescanicon, R.id.titleicon, R.id.searchicon }) {
			System.out.println("Icon: " + activity.getResources().getResourceEntryName(icon));
		}
		// This assumes a first start with no saved URL, so the inline start-up page exists;
		// otherwise page is null.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.webView1)).getLastLoadDataWithBaseURL();
		// Adding 7 skips the "<title>" tag itself. If either tag is missing, indexOf returns -1
		// and substring throws.
		String title = page.data.substring(page.data.indexOf("<title>") + 7, page.data.indexOf("</title>"));
		System.out.println("WebView page: " + page.baseUrl + " - " + title);
	}
}
