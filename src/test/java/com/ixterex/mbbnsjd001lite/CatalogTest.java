/*
 * Drives the lite app's catalog screen with the built-in book. It covers copying the book at
 * launch, folder rows that open and close, and the screens started by a title row, continue, the
 * warm-up tab and upgrade. It also covers what later launches keep: the open chapter, the upgrade
 * and the reading position. Each startApp() is a fresh launch that sees what earlier launches in
 * the same test stored.
 */
package com.ixterex.mbbnsjd001lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class CatalogTest extends AppTestBase {

	private static String rows(Activity catalog) {
		return rows(catalog, R.id.listview1, R.id.textview_catalog);
	}

	private File bookCopy() {
		// The app's copy of the book, in its external files folder.
		return new File(context.getExternalFilesDir(null), "4719180195210-01-03.syd");
	}

	@Test
	public void laterLaunchesCopyTheBookAgainOnlyWhenItsSizeDiffers() throws Exception {
		startApp();
		// The size of a good copy, the reference for both cases below.
		long size = bookCopy().length();

		// A broken copy of the same size stays, so the book can't be opened: OK closes the app.
		byte[] garbage = new byte[(int)size];
		try (FileOutputStream out = new FileOutputStream(bookCopy())) {
			out.write(garbage);
		}
		CatalogActivity broken = startApp();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.msg_fail_to_open_content), shadowOf(dialog).getMessage().toString());
		// OK is the dialog's neutral button.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Lets the work the click posted run before the check.
		idle(0);
		assertTrue(broken.isFinishing());

		// A copy of another size is replaced by the built-in book.
		try (FileOutputStream out = new FileOutputStream(bookCopy())) {
			// Ten bytes differ in size from the built-in book, so the next launch copies it again.
			out.write(garbage, 0, 10);
		}
		CatalogActivity fixed = startApp();
		assertEquals(size, bookCopy().length());
		assertTrue(rows(fixed).startsWith("Unit 1 Greetings|"));
	}

	@Test
	public void backClosesTheApp() {
		CatalogActivity catalog = startApp();
		// true means the catalog handled the key itself.
		assertTrue(catalog.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(catalog.isFinishing());
	}

	@Test
	public void folderRowsOpenAndCloseWithTheirTitlesIndented() {
		CatalogActivity catalog = startApp();
		// Lite: the first chapter only, open at the first launch.
		assertEquals("Unit 1 Greetings|    1-1 Hello|    1-2 Good Morning|    1-3 Practice|", rows(catalog));
		ListView list = (ListView)catalog.findViewById(R.id.listview1);
		// The arrow shows on the title row 1-1 Hello and is hidden on the folder row 1-3 Practice.
		assertEquals(android.view.View.VISIBLE, list.getChildAt(1).findViewById(R.id.image_arrow).getVisibility());
		assertEquals(android.view.View.INVISIBLE, list.getChildAt(3).findViewById(R.id.image_arrow).getVisibility());

		// Opening a nested folder inserts its children right after it, one indent step (four
		// spaces) deeper.
		tapRow(catalog, R.id.listview1, 3);
		assertEquals("Unit 1 Greetings|    1-1 Hello|    1-2 Good Morning|    1-3 Practice|        1-3-1 Dialogue|", rows(catalog));
		// Closing the chapter hides every row beneath it, whatever their own open state.
		tapRow(catalog, R.id.listview1, 0);
		assertEquals("Unit 1 Greetings|", rows(catalog));
	}

	@Test
	public void theLastTopLevelChapterOpenedIsOpenOnTheNextLaunch() {
		CatalogActivity catalog = startApp();
		// The upgrade is needed first, since in lite only Unit 1 is listed.
		catalog.onActivityResult(CatalogActivity.REQUEST_UPGRADE, Activity.RESULT_OK, null);
		tapRow(catalog, R.id.listview1, 0); // closes Unit 1
		assertEquals("Unit 1 Greetings|Unit 2 At School|Unit 3 Food|", rows(catalog));
		tapRow(catalog, R.id.listview1, 2); // opens Unit 3

		// A fresh launch reopens Unit 3, the last chapter opened, and leaves Unit 1 closed.
		assertEquals("Unit 1 Greetings|Unit 2 At School|Unit 3 Food|    3-1 Lunch|", rows(startApp()));
	}

	@Test
	public void aTitleRowOpensTheReaderAtItsFirstSentence() {
		CatalogActivity catalog = startApp();
		tapRow(catalog, R.id.listview1, 3); // opens 1-3 Practice
		// Row 4 is 1-3-1 Dialogue, listed only once row 3 is open; its first sentence is sentence
		// 4 of the book.
		tapRow(catalog, R.id.listview1, 4);
		MainActivity reader = started(catalog, MainActivity.class);
		assertEquals(4, GlobalBook.getSharedInstance().getCrrSentenceIndex());
		assertEquals("1-3-1 Dialogue", ((TextView)reader.findViewById(R.id.textview_title_name)).getText().toString());
		assertTrue(webText(reader, R.id.content_webview).contains("I am fine, thank you."));
	}

	@Test
	public void continueOpensTheReaderWhereItWasLeft() {
		CatalogActivity catalog = startApp();
		tapRow(catalog, R.id.listview1, 2);
		// Built by hand from the started intent so the test keeps the controller to pause, stop
		// and destroy the reader later.
		ActivityController<MainActivity> reader = Robolectric.buildActivity(MainActivity.class, shadowOf(catalog).getNextStartedActivity()).setup();
		// This tap changes the reading position that continue reopens later (sentence 3, as
		// checked below).
		tapText(reader.get(), 300);
		tap(reader.get(), R.id.btn_back);
		assertTrue(reader.get().isFinishing());
		reader.pause().stop().destroy();
		// Resetting the shared book shows that continue does not take its position from
		// GlobalBook's current sentence.
		GlobalBook.getSharedInstance().gotoSentence(0);

		// On the catalog, the previous-sentence button acts as continue.
		tap(catalog, R.id.btn_previous_sentence);
		MainActivity again = started(catalog, MainActivity.class);
		assertEquals(3, GlobalBook.getSharedInstance().getCrrSentenceIndex());
		assertTrue(webText(again, R.id.content_webview).contains("How are you today?"));
	}

	@Test
	public void theWarmupTabListsTwoWarmupsInLiteAndOpensOne() {
		CatalogActivity catalog = startApp();
		tap(catalog, R.id.btn_warmup);
		// Continue is hidden while the warm-up tab is shown.
		assertFalse(isVisible(catalog, R.id.btn_previous_sentence));
		assertEquals("Warm-up 1|Warm-up 2|", rows(catalog));
		// Row 1 is the second warm-up, so its zero-based index 1 goes in the WarmupIndex extra.
		tapRow(catalog, R.id.listview1, 1);
		Intent intent = shadowOf(catalog).getNextStartedActivity();
		assertEquals(WarmupActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("WarmupIndex", -1));

		// Going back to the catalog tab lists the chapter rows again.
		tap(catalog, R.id.btn_catalog);
		assertTrue(rows(catalog).startsWith("Unit 1 Greetings|"));
	}

	@Test
	public void anUpgradeUnlocksTheWholeBookAndIsRemembered() {
		CatalogActivity catalog = startApp();
		assertTrue(isVisible(catalog, R.id.btn_upgrade));
		tap(catalog, R.id.btn_upgrade);
		assertEquals(UpgradeActivity.class.getName(), shadowOf(catalog).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// A cancelled upgrade leaves the lite button and rows as they were.
		catalog.onActivityResult(CatalogActivity.REQUEST_UPGRADE, Activity.RESULT_CANCELED, null);
		assertTrue(isVisible(catalog, R.id.btn_upgrade));
		assertEquals("Unit 1 Greetings|    1-1 Hello|    1-2 Good Morning|    1-3 Practice|", rows(catalog));

		catalog.onActivityResult(CatalogActivity.REQUEST_UPGRADE, Activity.RESULT_OK, null);
		assertFalse(isVisible(catalog, R.id.btn_upgrade));
		String wholeBook = "Unit 1 Greetings|    1-1 Hello|    1-2 Good Morning|    1-3 Practice|Unit 2 At School|Unit 3 Food|";
		// Unit 1 stays open and the chapters added by the upgrade are closed.
		assertEquals(wholeBook, rows(catalog));

		CatalogActivity later = startApp();
		assertFalse(isVisible(later, R.id.btn_upgrade));
		assertEquals(wholeBook, rows(later));
		tap(later, R.id.btn_warmup);
		// The full version lists all three warm-ups; lite lists two.
		assertEquals("Warm-up 1|Warm-up 2|Warm-up 3|", rows(later));
		tap(later, R.id.btn_previous_sentence);
		// The default true makes the check fail when the extra is missing, so the full version
		// must pass LiteKey false.
		assertFalse(shadowOf(later).getNextStartedActivity().getBooleanExtra("LiteKey", true));
	}
}
