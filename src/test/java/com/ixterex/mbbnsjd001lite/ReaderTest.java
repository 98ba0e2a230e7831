/*
 * Drives the reader screen on the built-in book, opened from catalog rows through the AppTestBase
 * helpers, and checks what it shows and plays. Playback is checked by advancing the clock with
 * idle and then reading the current sentence index. Each sentence lasts 3 s, so sentence n spans
 * 3n to 3n+3 s, and the lite edition ends at 18 s. Settings are kept in shared preferences, and
 * the reader uses them when it is reopened or when the settings screen returns.
 */
package com.ixterex.mbbnsjd001lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowInstrumentation;

public class ReaderTest extends AppTestBase {

	@Test
	public void showsTheSentenceTextsInTheBooksStylesWithTextsHiddenAndFontCycled() {
		// Row 1 is the 1-1 Hello leaf, whose first sentence carries a vocabulary line and an
		// explanation as well as its two texts.
		MainActivity reader = openReaderAtRow(1);
		assertEquals("1-1 Hello", text(reader, R.id.textview_title_name));
		String page = webText(reader, R.id.content_webview);
		assertTrue(page.contains("body{font-size:140%;"));
		assertTrue(page.contains(".org{color:#1A237E;"));
		assertTrue(page.contains("<p class=\"org\">Hello, my name is Amy.</p><p class=\"trl\">你好，我的名字是艾美。</p><span class=\"voc\">name (n.) 名字</span><br><br><span class=\"exp\">"));

		tap(reader, R.id.btn_org);
		assertFalse(webText(reader, R.id.content_webview).contains("Amy"));
		assertEquals(R.drawable.main_bt_orga01a, background(reader, R.id.btn_org));
		tap(reader, R.id.btn_trl);
		assertFalse(webText(reader, R.id.content_webview).contains("艾美"));
		// 名字 still shows because the vocabulary span contains it, not only the hidden translation.
		assertTrue(webText(reader, R.id.content_webview).contains("名字"));
		tap(reader, R.id.btn_org);
		assertTrue(webText(reader, R.id.content_webview).contains("Amy"));

		int[] cycle = {160, 180, 200, 120};
		for (int size : cycle) {
			tap(reader, R.id.btn_change_font);
			assertTrue(webText(reader, R.id.content_webview).contains("body{font-size:" + size + "%;"));
		}
		// The reopened reader starts at 120%, so the last font size is stored rather than reset at
		// each opening.
		assertTrue(webText(openReaderAtRow(1), R.id.content_webview).contains("body{font-size:120%;"));
	}

	@Test
	public void playFollowsTheSentencesWithTimeAndSeekBarAndPauses() {
		MainActivity reader = openReaderAtRow(2);
		// The end of the last lite sentence is 18 s, not the whole book's 30 s.
		assertEquals("0:00:18", text(reader, R.id.textview_duration_time)); // lite: the first chapter's end
		tap(reader, R.id.btn_play);
		assertEquals(R.drawable.main_bt_pause, background(reader, R.id.btn_play));
		// Row 2 starts at sentence 2 (6 s); 3.5 s later the position is 9.5 s, inside sentence 3
		// (9 to 12 s).
		idle(3500);
		assertEquals(3, sentence());
		assertEquals("How are you today?", webText(reader, R.id.content_webview).replaceAll(".*<p class=\"org\">(.*?)</p>.*", "$1"));
		assertEquals("0:00:09", text(reader, R.id.textview_current_time));
		// Progress is a percentage of the 18 s duration: 9500 * 100 / 18000 = 52 in integer
		// division.
		assertEquals(9500 * 100 / 18000, ((SeekBar)reader.findViewById(R.id.seekbar_play_time)).getProgress());

		tap(reader, R.id.btn_play);
		assertEquals(R.drawable.main_bt_play, background(reader, R.id.btn_play));
		idle(5000);
		assertEquals(3, sentence());
	}

	@Test
	public void repeatLoopsTheCurrentSentence() {
		MainActivity reader = openReaderAtRow(2);
		tap(reader, R.id.btn_play_repeat);
		assertTrue(isVisible(reader, R.id.image_repeat_indicator));
		tap(reader, R.id.btn_play);
		// With repeat on, 7 s of play never leaves sentence 2, looping back at each 9 s end.
		idle(7000);
		assertEquals(2, sentence());
		tap(reader, R.id.btn_play_repeat);
		assertFalse(isVisible(reader, R.id.image_repeat_indicator));
		// With repeat off, the running pass reaches 9 s and moves on within these 3 s.
		idle(3000);
		assertEquals(3, sentence());
	}

	@Test
	public void settingsChosenOnTheSettingsScreenApplyOnReturn() {
		MainActivity reader = openReaderAtRow(2);
		tap(reader, R.id.btn_settings);
		IntentForResult request = shadowOf(reader).getNextStartedActivityForResult();
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, request.intent).setup().get();
		((ListPreference)settings.findPreference("repeat_play_times")).setValue("1");
		((ListPreference)settings.findPreference("repeat_play_interval")).setValue("2");
		settings.finish();
		// The screen returns RESULT_CANCELED with no data, yet the new settings take effect, so
		// the reader reads them from the stored preferences rather than from the result.
		shadowOf(reader).receiveResult(request.intent, Activity.RESULT_CANCELED, null);

		// Sentence 2 (6 s to 9 s) plays twice, each time followed by a pause of 2 s.
		tap(reader, R.id.btn_play);
		// From 6 s: play 3 s, pause 2 s, play 3 s, pause 2 s, so 9.5 s in is the second pause and
		// 11 s in is inside sentence 3, which began at 10 s.
		idle(9500);
		assertEquals(2, sentence());
		idle(1500);
		assertEquals(3, sentence());

		// After an interval pause, pause and play again play on.
		tap(reader, R.id.btn_play);
		tap(reader, R.id.btn_play);
		assertEquals(R.drawable.main_bt_pause, background(reader, R.id.btn_play));

		// Leaving the reader during an interval pause ends it.
		idle(2500);
		ShadowInstrumentation.getInstrumentation().callActivityOnDestroy(reader);
		// Idling 2 s after the destroy lets the pending end of that pause come due with the reader
		// gone.
		idle(2000);
	}

	@Test
	public void liteStopsAtTheEndOfItsFirstChapterOrStartsOverWhenAutoLooping() {
		// Row 3 + 1 is the row under the 1-3 Practice folder, the dialogue with sentences 4 and 5
		// (12 to 18 s).
		MainActivity reader = openReaderAtRow(3 + 1, true);
		tap(reader, R.id.btn_play);
		// 6.5 s from 12 s passes the lite end at 18 s; with auto looping not yet turned off,
		// playback restarts at sentence 0 and keeps playing.
		idle(6500);
		assertEquals(0, sentence());
		assertEquals(R.drawable.main_bt_pause, background(reader, R.id.btn_play));

		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("auto_looping", false).commit();
		reader = openReaderAtRow(3 + 1, true);
		tap(reader, R.id.btn_play);
		idle(6500);
		assertEquals(5, sentence());
		assertEquals(R.drawable.main_bt_play, background(reader, R.id.btn_play));
	}

	@Test
	public void theWholeBookPlaysOnPastTheFirstChapter() {
		CatalogActivity catalog = startApp();
		// RESULT_OK for REQUEST_UPGRADE unlocks the whole book, so the same dialogue now has a 30
		// s duration.
		catalog.onActivityResult(CatalogActivity.REQUEST_UPGRADE, Activity.RESULT_OK, null);
		tapRow(catalog, R.id.listview1, 3);
		tapRow(catalog, R.id.listview1, 4);
		MainActivity reader = started(catalog, MainActivity.class);
		assertEquals("0:00:30", text(reader, R.id.textview_duration_time));
		tap(reader, R.id.btn_play);
		idle(6500);
		// 12 s + 6.5 s = 18.5 s, inside sentence 6 of the Unit 2 leaf, and the title follows the
		// sentence into that chapter.
		assertEquals(6, sentence());
		assertEquals("Unit 2 At School", text(reader, R.id.textview_title_name));
	}

	@Test
	public void tapsOnTheTextsThirdsAndTheSeekBarMoveBetweenSentences() {
		MainActivity reader = openReaderAtRow(2);
		// Taps land across the text's width: 300 is in the right third and steps forward, 160 is
		// in the middle third and changes nothing, 10 is in the left third and steps back.
		tapText(reader, 300);
		assertEquals(3, sentence());
		tapText(reader, 160);
		assertEquals(3, sentence());
		tapText(reader, 10);
		tapText(reader, 10);
		assertEquals(1, sentence());
		assertEquals("0:00:03", text(reader, R.id.textview_current_time));

		SeekBar seekBar = (SeekBar)reader.findViewById(R.id.seekbar_play_time);
		SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
		listener.onStartTrackingTouch(seekBar);
		seekBar.setProgress(70); // 12.6 s of the lite 18 s
		listener.onStopTrackingTouch(seekBar);
		// 12.6 s falls in sentence 4 (12 to 15 s), and the page switches to it once tracking
		// stops.
		assertEquals(4, sentence());
		assertEquals("0:00:12", text(reader, R.id.textview_current_time));
		assertTrue(webText(reader, R.id.content_webview).contains("I am fine, thank you."));
	}
}
