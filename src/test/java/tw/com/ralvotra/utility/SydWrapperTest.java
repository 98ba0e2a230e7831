/*
 * Checks SydWrapper's reading of books that SydBookWriter writes into a temporary folder: opening,
 * lookups by name and index, loading and freeing leaf data, and closing. The wrapper is one shared
 * instance, so close runs after each test to keep one test's open book from reaching the next.
 * writeBook builds a book with each reserved entry the wrapper looks for, so every lookup can be
 * checked against known contents.
 */
package tw.com.ralvotra.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SydWrapperTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final SydWrapper syd = SydWrapper.getSharedInstance();

    @After
    public void close() {
        syd.closeSydFile();
    }

    private String writeBook(int encodeMode) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        // Three frame values are stored as little-endian ints and read back as the frame table.
        for (int frame : new int[] { 10000, 20000, 30000 }) {
            SydBookWriter.writeInt(frames, frame);
        }

        SydBookWriter book = new SydBookWriter(encodeMode);
        // text returns the root, so FRMTBL is another root leaf beside STYLES.
        book.root.text("STYLES", ".org{color:red;}\0").leaf("FRMTBL", frames.toByteArray());
        book.root.folder("NDIMG").folder("pics").leaf("pic.png", png.toByteArray());
        SydBookWriter.Item chapterA = book.root.folder("Ch A");
        // TINFO holds the chapter's info, the two Goal leaves are its study goals, and Sub/Deep is
        // a nested leaf.
        chapterA.text("TINFO", "Info A").text("Goal 1", "g1").text("Goal 2", "g2").folder("Sub").text("Deep", "d");
        book.root.text("Ch Leaf", "leaf");
        book.root.folder("Ch B").text("Topic", "Topic text");
        book.root.folder("$$$WARM").text("W1", "w1").text("W2", "w2");
        String path = new File(folder.getRoot(), "book.syd").getPath();
        book.write(path);
        return path;
    }

    @Test
    public void readsEveryPartOfABook() throws Exception {
        String path = writeBook(SyDecrypt.ENCODE_XOR_KEY);
        assertTrue(syd.openSydFile(path));
        assertTrue(syd.isSydOpened());
        // The book ID is the file name without .syd.
        assertEquals("book", syd.getBookID());
        assertEquals(path.replace(".syd", ".mp3"), syd.getCorrespondingMP3Filename());

        // The reserved root entries STYLES, FRMTBL, NDIMG and $$$WARM are left out of the
        // chapters. The chapters keep file order and include the leaf Ch Leaf.
        assertEquals(Arrays.asList("Ch A", "Ch Leaf", "Ch B"), syd.getArrayOfChapterNames());
        assertTrue(syd.getArrayOfChapterHolders().get(0).isFolder);
        assertFalse(syd.getArrayOfChapterHolders().get(1).isFolder);
        assertEquals(Arrays.asList("W1", "W2"), syd.getArrayOfWarmupNames());
        assertEquals("W2", syd.findWarmupLeaf("w2").getData().mID);
        assertNull(syd.findWarmupLeaf("W9"));

        // Folders alone count as chapters here.
        assertEquals(1, syd.getChapterIndex("ch b"));
        SyTreeNode<SyItem> chapterB = syd.findChapterNodeWithIndex(1);
        assertEquals("Ch B", chapterB.getData().mID);
        assertNull(syd.findChapterNode("Ch Leaf"));
        assertEquals("Ch Leaf", syd.findChapterLeaf("ch leaf").getData().mID);

        SyTreeNode<SyItem> chapterA = syd.findChapterNode("CH A");
        assertEquals("Info A", syd.getChapterInfoData(0));
        // TINFO and the Sub folder are not study goals.
        assertEquals(Arrays.asList("Goal 1", "Goal 2"), syd.getArrayOfStudyGoals(chapterA));
        assertEquals("g2", syd.getTopicData(syd.findStudyGoal("goal 2", chapterA)));
        assertEquals("Topic text", syd.getTopicData(syd.findChildLeaf("Topic", chapterB)));

        assertTrue(syd.getCssStyleData().startsWith(".org{color:red;}"));
        assertArrayEquals(new int[] { 10000, 20000, 30000 }, syd.getFrameTableArray());
        // The picture is found two folders down under NDIMG, with its name matched without case,
        // and decoded at its 3 by 2 size.
        Bitmap picture = syd.getPictureImage("PIC.png");
        assertEquals(3, picture.getWidth());
        assertEquals(2, picture.getHeight());
        assertNull(syd.getPictureImage("none.png"));

        SyTreeNode<SyItem> deep = syd.getWordBook().findNode(chapterA, "Deep", SyItem.TYPE_LEAF);
        // Leaf bytes, including those of nested folders, can be read only while the chapter's data
        // is loaded, and they come back as the UTF-16LE text written.
        assertTrue(syd.loadChapterData(chapterA));
        assertArrayEquals("d".getBytes(StandardCharsets.UTF_16LE), syd.getLeafData(deep));
        assertTrue(syd.freeChapterData(chapterA));
        assertNull(syd.getLeafData(deep));

        // Closing resets every query below to null.
        syd.closeSydFile();
        assertFalse(syd.isSydOpened());
        assertNull(syd.getArrayOfChapterNames());
        assertNull(syd.getFrameTableArray());
        assertNull(syd.getBookID());
        assertNull(syd.getArrayOfChapterHolders());
        assertNull(syd.getPictureImage("pic.png"));
    }

    @Test
    public void aPlainBookReadsAsAnEncodedOne() throws Exception {
        // ENCODE_NONE stores the bytes untouched, and reading gives the same results.
        assertTrue(syd.openSydFile(writeBook(SyDecrypt.ENCODE_NONE)));
        assertEquals("Info A", syd.getChapterInfoData(0));
        assertArrayEquals(new int[] { 10000, 20000, 30000 }, syd.getFrameTableArray());

        // A book without a frame table, opened next, has none.
        SydBookWriter noFrames = new SydBookWriter(SyDecrypt.ENCODE_NONE);
        noFrames.root.folder("Ch").text("TINFO", "Info");
        String path = new File(folder.getRoot(), "no-frames.syd").getPath();
        noFrames.write(path);
        // Opening a second book without closing the first replaces the first's state, so no frame
        // table remains.
        assertTrue(syd.openSydFile(path));
        assertNull(syd.getFrameTableArray());
    }

    @Test
    public void filesThatAreNotWholeBooksDoNotOpen() throws Exception {
        File notABook = folder.newFile("notes.syd");
        try (FileOutputStream out = new FileOutputStream(notABook)) {
            out.write("just some notes, no book".getBytes(StandardCharsets.UTF_8));
        }
        assertFalse(syd.openSydFile(notABook.getPath()));
        assertFalse(syd.isSydOpened());

        assertFalse(syd.openSydFile(new File(folder.getRoot(), "missing.syd").getPath()));

        // Cutting the last 10 bytes removes part of the tree, which sits at the end of the file.
        byte[] whole = java.nio.file.Files.readAllBytes(new File(writeBook(SyDecrypt.ENCODE_XOR_KEY)).toPath());
        File cut = folder.newFile("cut.syd");
        try (FileOutputStream out = new FileOutputStream(cut)) {
            out.write(whole, 0, whole.length - 10);
        }
        assertFalse(syd.openSydFile(cut.getPath()));
        // A failed open leaves nothing loaded.
        assertNull(syd.getArrayOfChapterNames());
    }
}
