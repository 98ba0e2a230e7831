/*
 * Base for Robolectric tests that drive the app as a user would. Its helpers launch the catalog
 * through the launcher intent and build the next activity from the intent that one started. Others
 * tap list rows and views, advance the main looper's clock, and read texts, visibility and
 * backgrounds. Before each test it gives the shadow MediaPlayer media info, so any data source can
 * be prepared.
 */
package com.ixterex.mbbnsjd001lite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Drives the app from its start as a user does: the launcher's catalog, then each screen that a tap
 * starts. The book's audio is 40 s long, as its sentences' times are.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Context context;

	@Before
	public void giveTheAudioMediaInfo() {
		context = RuntimeEnvironment.getApplication();
		// Without media info for a data source, the shadow player cannot prepare it; 40000 is the
		// duration in ms and 0 the preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(40000, 0));
	}

	protected CatalogActivity startApp() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// setup() runs the lifecycle through resume and makes the window visible, so views are
		// attached when tests read them.
		return Robolectric.buildActivity(CatalogActivity.class, launch).setup().get();
	}

	// Starts the activity that `from` started last, as the system would.
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T started(Activity from, Class<T> expected) {
		// Takes the intent out of the activity's queue of started intents, so a second call sees
		// another one.
		Intent intent = shadowOf(from).getNextStartedActivity();
		// Fails the test when the tap started another screen than expected.
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	protected static void tapRow(Activity activity, int listId, int row) {
		ListView list = (ListView)activity.findViewById(listId);
		// The list's OnItemClickListener gets the row as both position and id; no row view is
		// needed.
		list.performItemClick(null, row, row);
	}

	protected static void tap(Activity activity, int viewId) {
		activity.findViewById(viewId).performClick();
	}

	protected static void idle(long ms) {
		// Moves the main looper's clock on by ms and runs every task that falls due, such as
		// delayed polls.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	protected static String webText(Activity activity, int webViewId) {
		// The shadow keeps the last HTML loaded with a base URL, which is how the reader and
		// warm-up screens show sentences.
		return shadowOf((WebView)activity.findViewById(webViewId)).getLastLoadDataWithBaseURL().data;
	}

	protected static boolean isVisible(Activity activity, int viewId) {
		return activity.findViewById(viewId).getVisibility() == View.VISIBLE;
	}

	protected MainActivity openReaderAtRow(int row) {
		return openReaderAtRow(row, false);
	}

	// The practice folder's title is row 4 once the folder, row 3, is open.
	protected MainActivity openReaderAtRow(int row, boolean openPractice) {
		CatalogActivity catalog = startApp();
		if (openPractice) {
			// Opening the folder at row 3 is what makes its title appear at row 4.
			tapRow(catalog, R.id.listview1, 3);
		}
		tapRow(catalog, R.id.listview1, row);
		return started(catalog, MainActivity.class);
	}

	protected static int sentence() {
		return GlobalBook.getSharedInstance().getCrrSentenceIndex();
	}

	protected static String text(Activity reader, int viewId) {
		return ((TextView)reader.findViewById(viewId)).getText().toString();
	}

	protected static int background(Activity reader, int viewId) {
		// Gives the drawable resource a view's background was created from, e.g. to tell a play
		// button from a pause button.
		return shadowOf(reader.findViewById(viewId).getBackground()).getCreatedFromResId();
	}

	protected static void tapText(MainActivity reader, float x) {
		View web = reader.findViewById(R.id.content_webview);
		// A down and an up at the same point and time form a tap; x picks where across the text it
		// lands.
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, 100, 0));
	}

	protected static String rows(Activity activity, int listId, int textId) {
		ListView list = (ListView)activity.findViewById(listId);
		// The list creates row views only when laid out; 2000 px is tall enough for every row of
		// these tests' books, so getChildCount covers them all.
		list.measure(0, 0);
		list.layout(0, 0, 320, 2000);
		StringBuilder text = new StringBuilder();
		for (int k = 0; k < list.getChildCount(); k++) {
			// Row texts are joined by '|', e.g. "Unit 1 Greetings|    1-1 Hello|".
			text.append(((TextView)list.getChildAt(k).findViewById(textId)).getText()).append('|');
		}
		return text.toString();
	}
}
