/*
 * Shows a bundled HTML page inside a WebView, under an action bar whose Up button closes the
 * screen.
 */
package com.ixterex.mbbnsjd001lite;

import android.app.ActionBar;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		WebView contentWebView = (WebView)this.findViewById(R.id.about_webview);
		contentWebView.loadUrl("file:///android_asset/about.html");
		// The activity background shows behind the loaded page.
		contentWebView.setBackgroundColor(Color.TRANSPARENT);
		// Draws the WebView in a software layer instead of a hardware one, together with the
		// transparent background set above.
		contentWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything leaves the options menu empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean bRet = false;
		switch (item.getItemId()) {
		// The Up button enabled in onCreate sends android.R.id.home, and finishing returns to the
		// activity that started this one.
		case android.R.id.home:
	        finish();
	        bRet = true;
	        break;
	
		default:
			bRet = super.onOptionsItemSelected(item);
			break;
		}
		return bRet;
	}

}
