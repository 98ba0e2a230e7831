/*
 * Exercises the reader's tools: bookmarks, search, A-B marks and the play-range dialog. Tools on
 * their own screens are opened with startedForResult, driven, and their result is handed back to
 * the reader with returnResult, the order a real close follows. Dialogs are driven through
 * chooseRange. Bookmarks are saved to bookmark.ser in the external files directory, and the tests
 * reload that file through the shared BookmarkHelper to check what was written.
 */
package com.ixterex.mbbnsjd001lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

public class ReaderToolsTest extends AppTestBase {

	/**
	 * Taps the button, checks that the requested activity has the expected class, and builds it
	 * from that same intent. The request goes out through request[0] because returnResult needs it
	 * later to route the result.
	 */
	private <T extends Activity> T startedForResult(Activity from, int buttonId, Class<T> expected, IntentForResult[] request) {
		tap(from, buttonId);
		request[0] = shadowOf(from).getNextStartedActivityForResult();
		assertEquals(expected.getName(), request[0].intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, request[0].intent).setup().get();
	}

	// The screen's result goes back to the reader, as when the screen closes.
	private static void returnResult(Activity screen, MainActivity reader, IntentForResult request) {
		assertTrue(screen.isFinishing());
		shadowOf(reader).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
	}

	/**
	 * Option 1 picks the A-B range and option 2 the bookmark range. A refused pick opens a new
	 * alert, so a different latest dialog means refusal and its message is returned. If the same
	 * dialog is still the latest, the range was accepted and null is returned.
	 */
	private static String chooseRange(MainActivity reader, int option) {
		tap(reader, R.id.btn_range);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(option);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == dialog ? null : shadowOf(alert).getMessage().toString();
	}

	@Test
	public void bookmarksAreKeptListedAndJumpedTo() {
		MainActivity reader = openReaderAtRow(2);
		tap(reader, R.id.btn_add_bookmark);
		assertTrue(isVisible(reader, R.id.image_bookmark));
		assertEquals(R.drawable.main_bt_del_bookmark, background(reader, R.id.btn_add_bookmark));
		tapText(reader, 300);
		// On sentence 3 the icon hides, since only sentence 2 is marked.
		assertFalse(isVisible(reader, R.id.image_bookmark));
		tap(reader, R.id.btn_add_bookmark);

		String file = new File(context.getExternalFilesDir(null), "bookmark.ser").getPath();
		BookmarkHelper.getSharedInstance().loadBookmarksFromFile(file);
		// Reloading the file shows that both bookmarks were saved, not only held in memory.
		assertEquals(2, BookmarkHelper.getSharedInstance().getNumberOfBookmarks());

		IntentForResult[] request = new IntentForResult[1];
		BookmarkActivity bookmarks = startedForResult(reader, R.id.btn_bookmark_index, BookmarkActivity.class, request);
		// The rows list sentence 3 before sentence 2, so row 1 is the bookmark at sentence 2.
		assertEquals("How are you today?|Good morning, Mr. Lee.|", rows(bookmarks, R.id.listview_bookmark, R.id.textview_bookmark));
		tapRow(bookmarks, R.id.listview_bookmark, 1);
		returnResult(bookmarks, reader, request[0]);
		assertEquals(2, sentence());
		assertTrue(isVisible(reader, R.id.image_bookmark));
	}

	@Test
	public void checkedBookmarksAreDeleted() {
		MainActivity reader = openReaderAtRow(2);
		tap(reader, R.id.btn_add_bookmark);
		tapText(reader, 300);
		tap(reader, R.id.btn_add_bookmark);

		BookmarkActivity bookmarks = startedForResult(reader, R.id.btn_bookmark_index, BookmarkActivity.class, new IntentForResult[1]);
		assertFalse(bookmarks.findViewById(R.id.btn_delete).isEnabled());
		rows(bookmarks, R.id.listview_bookmark, R.id.textview_bookmark);
		ListView list = (ListView)bookmarks.findViewById(R.id.listview_bookmark);
		View checkbox = list.getChildAt(0).findViewById(R.id.btn_checkbox);
		// Checking row 0, sentence 3's bookmark, swaps the checkbox image and enables delete.
		checkbox.performClick();
		assertEquals(R.drawable.mark_bt01_1a, shadowOf(checkbox.getBackground()).getCreatedFromResId());
		assertTrue(bookmarks.findViewById(R.id.btn_delete).isEnabled());
		tap(bookmarks, R.id.btn_delete);
		assertFalse(bookmarks.findViewById(R.id.btn_delete).isEnabled());
		assertEquals("Good morning, Mr. Lee.|", rows(bookmarks, R.id.listview_bookmark, R.id.textview_bookmark));

		BookmarkHelper.getSharedInstance().loadBookmarksFromFile(new File(context.getExternalFilesDir(null), "bookmark.ser").getPath());
		assertEquals(1, BookmarkHelper.getSharedInstance().getNumberOfBookmarks());
		// The one saved bookmark left is the one at sentence 2.
		assertEquals(2, BookmarkHelper.getSharedInstance().getBookmark(0).sentenceIndex);
	}

	@Test
	public void searchListsTheSentencesWithTheTextAndJumpsToOne() {
		MainActivity reader = openReaderAtRow(1);
		IntentForResult[] request = new IntentForResult[1];
		SearchActivity search = startedForResult(reader, R.id.btn_search, SearchActivity.class, request);
		EditText input = (EditText)search.findViewById(R.id.search_edit_text);

		input.setText("   ");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// A query of only spaces lists nothing.
		assertEquals("", rows(search, R.id.listview_search_result, R.id.textview_search));

		input.setText("GOOD ");
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Upper case and a trailing space still match, so the query is trimmed and compared
		// without case. The match lies in the 1-2 leaf, not in the 1-1 leaf that was opened.
		assertEquals("Good morning, Mr. Lee.|", rows(search, R.id.listview_search_result, R.id.textview_search));
		tapRow(search, R.id.listview_search_result, 0);
		returnResult(search, reader, request[0]);
		assertEquals(2, sentence());
	}

	@Test
	public void marksAAndBSwapAndBoundPlayback() {
		MainActivity reader = openReaderAtRow(2);
		tapText(reader, 300);
		tap(reader, R.id.btn_mark_ab); // A at sentence 3
		assertTrue(isVisible(reader, R.id.panel_ab));
		// A is the start of sentence 3, 9 s, and B shows the initial_time text until it is set.
		assertEquals("0:00:09", text(reader, R.id.textview_a_time));
		assertEquals(context.getString(R.string.initial_time), text(reader, R.id.textview_b_time));
		tapText(reader, 10);
		tap(reader, R.id.btn_mark_ab); // B at sentence 2, before A: swapped
		assertEquals("0:00:06", text(reader, R.id.textview_a_time));
		// After the swap, A is the start of sentence 2 (6 s) and B the end of sentence 3 (12 s).
		assertEquals("0:00:12", text(reader, R.id.textview_b_time));

		assertEquals(null, chooseRange(reader, 1));
		assertEquals(R.drawable.main_ic_cue06, background(reader, R.id.image_range_indicator));
		// From sentence 2 the first tap reaches 3, and the next one would leave the range.
		tapText(reader, 300);
		tapText(reader, 300); // past B wraps to A
		assertEquals(2, sentence());
		tapText(reader, 10); // before A wraps to B
		assertEquals(3, sentence());

		tap(reader, R.id.btn_play);
		// From 9 s, 3.5 s passes 12 s, so playback jumps to 6 s and sits at 6.5 s; 3 s more
		// reaches 9.5 s, in sentence 3.
		idle(3500); // the end of B goes back to A
		assertEquals(2, sentence());
		idle(3000);
		assertEquals(3, sentence());

		tap(reader, R.id.btn_mark_ab); // cleared
		assertFalse(isVisible(reader, R.id.panel_ab));
		// Cue05 is the indicator with no range set, as the next test shows before any range is
		// chosen.
		assertEquals(R.drawable.main_ic_cue05, background(reader, R.id.image_range_indicator));
	}

	@Test
	public void theRangeDialogRefusesMissingMarksAndBookmarksAndPlaysBookmarks() {
		MainActivity reader = openReaderAtRow(2);
		// With no A-B marks and no bookmarks, both ranges are refused with a message, and the
		// indicator stays unchanged.
		assertEquals(context.getString(R.string.msg_cannot_play_by_ab), chooseRange(reader, 1));
		assertEquals(context.getString(R.string.msg_cannot_play_by_bookmark), chooseRange(reader, 2));
		assertEquals(R.drawable.main_ic_cue05, background(reader, R.id.image_range_indicator));

		tap(reader, R.id.btn_add_bookmark);
		tapText(reader, 300);
		tapText(reader, 300);
		tap(reader, R.id.btn_add_bookmark); // bookmarks at 2 and 4
		assertEquals(null, chooseRange(reader, 2));
		assertEquals(R.drawable.main_ic_cue07, background(reader, R.id.image_range_indicator));
		tap(reader, R.id.btn_play);
		idle(3500); // the end of 4 goes to the next bookmark, around to 2
		assertEquals(2, sentence());
		// Sentence 2 ends 2.5 s later, and playback skips sentence 3 to reach bookmark 4.
		idle(3000);
		assertEquals(4, sentence());
	}
}
