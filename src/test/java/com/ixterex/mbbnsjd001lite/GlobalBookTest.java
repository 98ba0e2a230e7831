/*
 * Builds small syd books with SydBookWriter in a temporary folder, opens them in the shared
 * GlobalBook and checks its row model, lite limits, sentence parsing, search and bookmark
 * stepping. Sentences are numbered across the whole tree in order. In openBook's book, T1 holds 0
 * and 1, T3 holds 2, T2 holds 3, C2 holds 4 and T4 holds 5. The $$$WARM folder and the STYLES leaf
 * are never listed as rows, and warm-ups are counted apart from the book's sentences.
 */
package com.ixterex.mbbnsjd001lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralvotra.utility.SyDecrypt;
import tw.com.ralvotra.utility.SydBookWriter;

@RunWith(RobolectricTestRunner.class)
public class GlobalBookTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final GlobalBook book = GlobalBook.getSharedInstance();

	// C1 [T1, F1 [F2 [T3], T2]], C2 (a leaf), C3 [T4], and three warm-ups; sentences 0 to 5.
	private void openBook() throws Exception {
		// XOR mode, so opening the book also goes through the decoding of leaf data.
		SydBookWriter writer = new SydBookWriter(SyDecrypt.ENCODE_XOR_KEY);
		writer.root.text("STYLES", "p{}\0");
		SydBookWriter.Item c1 = writer.root.folder("C1");
		// The org before the first wavetime belongs to no sentence; the second sentence carries
		// two voc tags.
		c1.text("T1", "<org>skipped before any wavetime</org><wavetime=0:00:0-0:02:0></wavetime><org>Hello <b>World</b></org><trl>你好 (ni hao)</trl>"
				+ "<wavetime=0:05:3-0:07:x>1</wavetime><org>Second</org><voc>v1</voc><voc>v2</voc>");
		SydBookWriter.Item f1 = c1.folder("F1");
		f1.folder("F2").text("T3", SydBookWriter.sentence("0:10:0", "0:12:0", "Three", "三"));
		f1.text("T2", "<wavetime=0:12:0-0:14:0></wavetime><nos>plain</nos><explain>an explanation</explain>");
		writer.root.text("C2", SydBookWriter.sentence("0:14:0", "0:16:0", "Second chapter", "第二章"));
		// This wavetime has no end, which the last-sentence check below shows as an end time of 0.
		writer.root.folder("C3").text("T4", "<wavetime=0:16:0></wavetime><org>No end</org>");
		// W2 and W3 hold no text yet still count as warm-ups.
		writer.root.folder("$$$WARM").text("W1", SydBookWriter.sentence("1:00:0", "1:01:0", "A", "甲") + SydBookWriter.sentence("1:02:0", "1:03:5", "B", "乙"))
				.text("W2", "").text("W3", "");
		String path = new File(folder.getRoot(), "test.syd").getPath();
		writer.write(path);
		assertTrue(book.openSydFile(path, 0));
	}

	private String rows() {
		StringBuilder text = new StringBuilder();
		// getTotalRowNo(false) counts the full book's rows; the row just past them gives null.
		for (int row = 0; row < book.getTotalRowNo(false); row++) {
			TitleInfo info = book.getTitleInfoFromRowNo(row);
			text.append(info.level).append(info.titleName).append(' ');
		}
		assertNull(book.getTitleInfoFromRowNo(book.getTotalRowNo(false)));
		return text.toString();
	}

	@Test
	public void rowsFollowTheOpenFoldersAtEveryLevel() throws Exception {
		openBook();
		assertEquals("0C1 1T1 1F1 0C2 0C3 ", rows());
		// isOpen on the returned TitleInfo is the live state, so setting it changes the next
		// listing.
		book.getTitleInfoFromRowNo(2).isOpen = true;
		assertEquals("0C1 1T1 1F1 2F2 2T2 0C2 0C3 ", rows());
		book.getTitleInfoFromRowNo(3).isOpen = true;
		assertEquals("0C1 1T1 1F1 2F2 3T3 2T2 0C2 0C3 ", rows());
		// Row 4 is T3, whose first sentence is 2; row 5 is T2, whose first is 3.
		assertEquals(2, book.getTitleInfoFromRowNo(4).sentenceIndex);
		assertEquals(3, book.getTitleInfoFromRowNo(5).sentenceIndex);
		// Chapter 1 is C2, a leaf itself, starting at sentence 4.
		assertEquals(4, book.getChapterInfo(1).sentenceIndex);
		// Closing C1 hides F1's subtree too, although F1 and F2 are still open.
		book.getTitleInfoFromRowNo(0).isOpen = false;
		assertEquals("0C1 0C2 0C3 ", rows());
	}

	@Test
	public void liteKeepsToTheFirstChapterAndTwoWarmups() throws Exception {
		openBook();
		// Lite lists C1, T1 and F1 only: 3 rows, with 2 of the 3 warm-ups.
		assertEquals(3, book.getTotalRowNo(true));
		assertEquals(2, book.getTotalWarmupNo(true));
		assertEquals(3, book.getTotalWarmupNo(false));
		// Wavetimes read minutes:seconds:tenths, so T2's end "0:14:0" gives the lite ending time
		// of 14 s after its last sentence, 3.
		assertEquals(3, book.getLiteVersionLastSentence());
		assertEquals(14.0f, book.getLiteVersionEndingTime(), 0.001f);

		// A book of one chapter is lite as a whole.
		SydBookWriter writer = new SydBookWriter(SyDecrypt.ENCODE_NONE);
		// With one chapter, the lite end is the last sentence, 1, ending at "0:02:5", which is 2.5
		// s.
		writer.root.text("Only", SydBookWriter.sentence("0:00:0", "0:01:0", "a", "b") + SydBookWriter.sentence("0:01:0", "0:02:5", "c", "d"));
		writer.root.folder("$$$WARM").text("W", "");
		String path = new File(folder.getRoot(), "one.syd").getPath();
		writer.write(path);
		assertTrue(book.openSydFile(path, 0));
		assertEquals(1, book.getLiteVersionLastSentence());
		assertEquals(2.5f, book.getLiteVersionEndingTime(), 0.001f);
	}

	@Test
	public void wavetimesAndTagsAreParsed() throws Exception {
		openBook();
		assertEquals(6, book.getSentenceCount());
		TagInfo first = book.getSentenceInfo(0);
		assertEquals("Hello <b>World</b>", first.orgText);
		assertEquals("T1", first.titleName);
		assertEquals(2.0f, first.sentenceEndTime, 0.001f);
		TagInfo second = book.getSentenceInfo(1);
		assertEquals(5.3f, second.sentenceBeginTime, 0.001f);
		assertEquals(7.0f, second.sentenceEndTime, 0.001f); // an unreadable frame counts as 0
		assertEquals(Arrays.asList("v1", "v2"), second.arrayOfVocs);
		assertEquals("plain", book.getSentenceInfo(3).nosText);
		// T4's wavetime has no end, so the last sentence ends at 0.
		assertEquals(0.0f, book.getLastSentenceInfo().sentenceEndTime, 0.001f);

		// At 7.0 s, sentence 1's end, the result is still 1; times before the first sentence give
		// 0 and times past the last give 5.
		assertEquals(1, book.findSentence(7.0f));
		assertEquals(0, book.findSentence(-1.0f));
		assertEquals(5, book.findSentence(100.0f));

		// A warm-up's sentences end where the next begins.
		ArrayList<TagInfo> warmup = book.getArrayOfTagInfoInWarmup(0);
		// "1:00:0" is 60 s; the first sentence ends at 62 s, where the next begins, not at its own
		// 61 s, while the last keeps its own end of 63.5 s.
		assertEquals(60.0f, warmup.get(0).sentenceBeginTime, 0.001f);
		assertEquals(62.0f, warmup.get(0).sentenceEndTime, 0.001f);
		assertEquals(63.5f, warmup.get(1).sentenceEndTime, 0.001f);
	}

	@Test
	public void searchIgnoresCaseAndMarkupAndLiteSearchesItsFirstChapter() throws Exception {
		openBook();
		// Case and the <b> tag are ignored, so "HELLO world" matches "Hello <b>World</b>".
		assertEquals(Arrays.asList(0), book.getArrayOfSentencesContain("HELLO world", true));
		// The translation is not searched, though T1 lies in the lite chapter.
		assertEquals(Arrays.asList(), book.getArrayOfSentencesContain("ni hao", true));
		// Explain text is searched, so T2's sentence 3 matches.
		assertEquals(Arrays.asList(3), book.getArrayOfSentencesContain("explanation", true));
		// The full book matches sentence 1's "Second" and C2's "Second chapter" at 4; lite stops
		// after sentence 3.
		assertEquals(Arrays.asList(1, 4), book.getArrayOfSentencesContain("second", false));
		assertEquals(Arrays.asList(1), book.getArrayOfSentencesContain("second", true));
		// An empty query gives null, not an empty list.
		assertNull(book.getArrayOfSentencesContain("", false));
	}

	@Test
	public void bookmarkSearchWrapsAroundTheBook() throws Exception {
		openBook();
		BookmarkHelper bookmarks = BookmarkHelper.getSharedInstance();
		// The file does not exist, so this starts with no bookmarks.
		bookmarks.loadBookmarksFromFile(new File(folder.getRoot(), "none.ser").getPath());
		assertEquals(-1, book.getNextBookmarkSentenceIndex());
		bookmarks.addBookmark(1);
		book.gotoSentence(1);
		// From sentence 1, with its only bookmark on 1, the next search wraps round to 1 itself.
		assertEquals(1, book.getNextBookmarkSentenceIndex());
		bookmarks.addBookmark(4);
		assertEquals(4, book.getNextBookmarkSentenceIndex());
		// From 1, the previous search wraps past the front to the last bookmark, 4.
		assertEquals(4, book.getPreviousBookmarkSentenceIndex());
		book.gotoSentence(5);
		// From 5, the next search wraps to the first bookmark, 1, while the previous one is 4.
		assertEquals(1, book.getNextBookmarkSentenceIndex());
		assertEquals(4, book.getPreviousBookmarkSentenceIndex());
	}
}
