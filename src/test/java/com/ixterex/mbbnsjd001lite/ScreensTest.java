/*
 * Each test starts the app at the catalog, opens one screen with a button, and checks what that
 * screen loads and how it closes. The warm-up test also plays its sentences against the clock.
 */
package com.ixterex.mbbnsjd001lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.ImageView;

import java.io.InputStream;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The warm-up, about and help screens, opened from the catalog.
 */
public class ScreensTest extends AppTestBase {

	/**
	 * Extracts the first original-language paragraph of the page, which is the sentence currently
	 * shown.
	 */
	private static String shownSentence(WarmupActivity warmup) {
		return webText(warmup, R.id.content_webview).replaceAll(".*<p class=\"org\">(.*?)</p>.*", "$1");
	}

	@Test
	public void aWarmupShowsItsSentencesAndPlaysThemToTheEnd() {
		CatalogActivity catalog = startApp();
		tap(catalog, R.id.btn_warmup);
		// In the warm-up list, row 1 is Warm-up 2, with sentences at 34 to 36 s and 36 to 38 s.
		tapRow(catalog, R.id.listview1, 1);
		WarmupActivity warmup = started(catalog, WarmupActivity.class);
		assertEquals("Warm-up 2", text(warmup, R.id.textview_title_name));
		assertEquals("Thank you.", shownSentence(warmup));
		assertTrue(webText(warmup, R.id.content_webview).contains("謝謝。"));

		tap(warmup, R.id.btn_play);
		assertEquals(R.drawable.main_bt_pause, background(warmup, R.id.btn_play));
		// 2.5 s from 34 s is inside the second sentence.
		idle(2500);
		assertEquals("You are welcome.", shownSentence(warmup));
		idle(2000); // stops after the last one, back at the first
		assertEquals("Thank you.", shownSentence(warmup));
		assertEquals(R.drawable.main_bt_play, background(warmup, R.id.btn_play));
		// 3 s more without a change shows that playback stopped rather than looped.
		idle(3000);
		assertEquals("Thank you.", shownSentence(warmup));

		tap(warmup, R.id.btn_back);
		assertTrue(warmup.isFinishing());
	}

	@Test
	public void aboutShowsTheAboutPage() throws Exception {
		CatalogActivity catalog = startApp();
		tap(catalog, R.id.btn_about);
		AboutActivity about = started(catalog, AboutActivity.class);
		assertEquals("file:///android_asset/about.html", shadowOf((WebView)about.findViewById(R.id.about_webview)).getLastLoadedUrl());
		try (InputStream page = context.getAssets().open("about.html")) {
			assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<h3>Audio Book Lite</h3>"));
		}
		// android.R.id.home is the action bar's up item, and handling it finishes the screen.
		MenuItem up = new RoboMenuItem(android.R.id.home);
		assertTrue(about.onOptionsItemSelected(up));
		assertTrue(about.isFinishing());
	}

	@Test
	public void helpPagesThroughAllItsPages() {
		CatalogActivity catalog = startApp();
		tap(catalog, R.id.btn_help);
		UserGuideActivity help = started(catalog, UserGuideActivity.class);
		ViewPager pager = (ViewPager)help.findViewById(R.id.viewpager);
		int[] pages = { R.drawable.help_pi_01, R.drawable.help_pi_02, R.drawable.help_pi_03, R.drawable.help_pi_04 };
		assertEquals(pages.length, pager.getAdapter().getCount());
		for (int k = 0; k < pages.length; k++) {
			// Moving without smooth scrolling, then idle(0), lets the pager lay out the page. A
			// pager keeps neighbouring pages as children too, so every child is searched for the
			// expected image.
			pager.setCurrentItem(k, false);
			idle(0);
			boolean shown = false;
			for (int c = 0; c < pager.getChildCount(); c++) {
				ImageView page = (ImageView)pager.getChildAt(c).findViewById(R.id.image_help_page);
				shown |= shadowOf(page.getDrawable()).getCreatedFromResId() == pages[k];
			}
			assertEquals(k, pager.getCurrentItem());
			assertTrue(shown);
		}
	}
}
