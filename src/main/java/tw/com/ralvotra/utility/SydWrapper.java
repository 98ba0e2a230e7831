/*
 * Reads one syd book file at a time through a single shared instance, exposing its tree of
 * chapters, study goals, topics, styles, images and a frame table. openSydFile opens the stream,
 * loads a header and then the word book from the header's data position, caches the STYLES, NDIMG,
 * $$$WARM and FRMTBL entries, and decodes the frame table into an int array. Most other methods
 * return null, false or -1 until a file is open, then walk the children of the root or of a given
 * node, comparing IDs case-insensitively. Leaf bytes are read from the open stream only when asked
 * for, passed through SyDecrypt.decrypt and cached in each item's mLeafData until freed.
 * closeSydFile drops every cached reference and closes the stream, and no method is synchronized,
 * so all callers share this state unguarded.
 */
package tw.com.ralvotra.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

//
// 這個 class 一次只能打開(處理)一個 syd 檔.
//
// 注意, 這個 Java class 在目前是還沒有使用到 synchronized.
//

public class SydWrapper {
    /**
     * The RWF_TYPE values all fit under RWF_TYPE_MASK (15, the low four bits); nothing in this
     * class reads them.
     */
    public static final int RWF_TYPE_ALL = 0;
    public static final int RWF_TYPE_DATA_ONLY = 2;
    public static final int RWF_TYPE_HEAD_ONLY = 1;
    public static final int RWF_TYPE_MASK = 15;
    /**
     * IDs of the special entries; every comparison against them uses compareToIgnoreCase, so
     * "styles" matches as well as "STYLES".
     */
    public static final String TAG_FRMTBL = "FRMTBL";
    public static final String TAG_NDIMG = "NDIMG";
    public static final String TAG_STYLES = "STYLES";
    public static final String TAG_TINFO = "TINFO";
    public static final String TAG_WARMUP = "$$$WARM";

    /**
     * Created when the class loads, so getSharedInstance never returns null and every caller works
     * on the same open file.
     */
    private static SydWrapper _sharedInstance = new SydWrapper();

    /**
     * Kept open while a file is open, because leaf bytes are read from it whenever they are first
     * needed.
     */
    private SyInputStream mInputStream = null;
    private boolean mIsSydOpened = false;  // 呼叫 openSydFile() 打開新的 syd 檔時, 會自動 reset 這個 flag.
    /**
     * Null whenever no file is open, so callers of getWordBook must check for null.
     */
    private SyWordBook<SyItem> mWordBook = null;
    private SyTreeNode<SyItem> mCssStylesNode = null;
    private SyTreeNode<SyItem> mImageNode = null;
    private SyTreeNode<SyItem> mFrameTableNode = null;
    private SyTreeNode<SyItem> mWarmupNode = null;
    /**
     * One int for every four bytes of the FRMTBL entry; null when there is no FRMTBL entry or no
     * open file.
     */
    private int[] mFrameTableArray = null;
    private String mSydFilename = null; // Not used to open file, just save for other usages.

    public static SydWrapper getSharedInstance() {
        return _sharedInstance;
    }

    public boolean isSydOpened() {
        return this.mIsSydOpened;
    }

    public SyWordBook<SyItem> getWordBook() {
        return this.mWordBook;
    }

    /**
     * Returns true only when both the header and the word book load. Any earlier file is closed
     * first, and on failure closeSydFile runs again, so no partly loaded state or open stream is
     * left behind.
     */
    public boolean openSydFile(String sydFullPath) {

        // A null path fails at once, and a file that is already open stays open.
        if (sydFullPath == null) { return false; }

        if (mIsSydOpened) { closeSydFile(); } // If an syd is already opened, close it first.

        boolean bRet = false;

        try {
            // A FileNotFoundException thrown here skips the whole load and leaves bRet false.
            this.mInputStream = new SyInputStream(sydFullPath);

            MebookHeader head = new MebookHeader();
            try {
                // The header is read from offset 0. Its mEncodeMode configures the word book, and
                // its mDataPosition is where the word book starts reading.
                head.load(this.mInputStream, 0L);
                // getT returns a new SyItem on each call, which gives the generic word book a way
                // to create its item type.
                SyWordBook<SyItem> wb = new SyWordBook<SyItem>(head.mEncodeMode) {
                    @Override
                    public SyItem getT() {
                        return new SyItem();
                    }
                };
                bRet = wb.load(this.mInputStream, head.mDataPosition, 0);
                if (bRet) {
                    // Set only after a successful load, so the field never holds a tree that
                    // failed to load.
                    this.mWordBook = wb;
                    // The STYLES bytes are read and decrypted now, while the stream is open, so
                    // getCssStyleData can decode them later without any I/O.
                    this.mCssStylesNode = wb.findNode(TAG_STYLES, 2);
                    if (this.mCssStylesNode != null) {
                        SyItem item = mCssStylesNode.getData();
                        byte[] byteArray = wb.getLeafData(item, this.mInputStream);
                        SyDecrypt.decrypt(wb.mEncMode, byteArray);
                        // A trailing 0 byte is replaced by a space.
                        if (byteArray[byteArray.length - 1] == 0) {
                            byteArray[byteArray.length - 1] = 32;
                        }
                        item.mLeafData = byteArray;
                    }
                    // NDIMG and $$$WARM are only located here; their children are read later by
                    // getPictureImage and by the warmup methods.
                    this.mImageNode = wb.findNode(TAG_NDIMG, 1);
                    this.mWarmupNode = wb.findNode(TAG_WARMUP, 1);
                    this.mFrameTableNode = wb.findNode(TAG_FRMTBL, 2);
                    if (this.mFrameTableNode != null) {
                        SyItem item = mFrameTableNode.getData();
                        byte[] byteArray = wb.getLeafData(item, this.mInputStream);
                        SyDecrypt.decrypt(wb.mEncMode, byteArray);
                        item.mLeafData = byteArray;
                        // Shifting right by 2 divides by four: an mItem of 40 gives 10 entries,
                        // and if only 32 bytes were loaded, the min below cuts that to 8.
                        int nTotalEntries = item.mItem >> 2; // total entries no. in frame table
                        // Only entries fully contained in the loaded data are read.
                        nTotalEntries = Math.min(nTotalEntries, byteArray.length >> 2);
                        // A negative mItem shifts to a negative count; clamping it to 0 keeps new
                        // int[] from throwing.
                        if (nTotalEntries < 0) { nTotalEntries = 0; }
                        this.mFrameTableArray = new int[nTotalEntries];
                        for (int i = 0; i < nTotalEntries; i++) {
                            int nOffset = i << 2; // Same as "int nOffset = i * 4;"
                            // The data in the frame table are in LittleEndian order.
                            // 以下是取出每 index 下的 4 bytes 值 (Not 4 bits, not decimal!).
                            int b1 = byteArray[nOffset] & 0xff;
                            int b2 = byteArray[nOffset + 1] & 0xff;
                            int b3 = byteArray[nOffset + 2] & 0xff;
                            int b4 = byteArray[nOffset + 3] & 0xff;
                            // Little-endian assembly: the bytes 0x10, 0x27, 0x00, 0x00 give
                            // 0x00002710, which is 10000. Masking each byte with 0xff keeps a byte
                            // such as 0x80 from sign-extending into the higher bits.
                            this.mFrameTableArray[i] = (b4 << 24) | (b3 << 16) | (b2 << 8) | b1;
                        } // for
                    } // if (this.mFrameTableNode != null)
                } // if (bRet)
            } catch (MebookException merr) {
                // bRet stays false, so the stream is closed below and false is returned.
                merr.printStackTrace();
            }
        } catch (FileNotFoundException ferr) {
            ferr.printStackTrace();
        }

        if (bRet) {
            mIsSydOpened = true;
            this.mSydFilename = sydFullPath;
        } else {
            closeSydFile(); // closes the stream of a file that did not load
        }

        return bRet;
    }

    /**
     * Can be called when nothing is open. It clears every cached node and the frame table before
     * closing the stream, and an IOException from close is only printed.
     */
    public void closeSydFile() {
        mIsSydOpened = false;
        this.mSydFilename = null;
        this.mWordBook = null; // Will release the linked node tree.
        this.mCssStylesNode = null;
        this.mImageNode = null;
        this.mFrameTableNode = null;
        this.mWarmupNode = null;
        this.mFrameTableArray = null;
        if (this.mInputStream != null) {
            try {
                this.mInputStream.close();
            } catch (IOException ioerr) {
                ioerr.printStackTrace();
            }
            // Cleared even when close threw, so the next openSydFile starts with a new stream.
            this.mInputStream = null;
        }
    }


    public String getSydFilename() {
        return this.mSydFilename;
    }


    /**
     * Returns the text between the last slash and the last dot: "/sdcard/books/ABC123.syd" gives
     * "ABC123".
     */
    public String getBookID() {
        if (this.mSydFilename == null) return null;
        int findex1 = this.mSydFilename.lastIndexOf("."); // find dot index
        int findex2 = this.mSydFilename.lastIndexOf("/");
        return this.mSydFilename.substring(findex2 + 1, findex1);
    }


    /**
     * Replaces everything from the last dot with ".mp3": "/sdcard/books/ABC123.syd" becomes
     * "/sdcard/books/ABC123.mp3".
     */
    public String getCorrespondingMP3Filename() {
        if (this.mSydFilename == null) return null;
        int findex = this.mSydFilename.lastIndexOf("."); // find dot index
        return this.mSydFilename.substring(0, findex) + ".mp3";
    }


    public int[] getFrameTableArray() {
        // Returns null whenever no file is open.
        return !this.mIsSydOpened ? null : this.mFrameTableArray;
    }

    /**
     * Decodes the STYLES bytes cached by openSydFile as UTF-16LE. Any exception is printed and
     * null is returned; closeSydFile clears the node, so the result is null when no file is open.
     */
    public String getCssStyleData() {
        if (mCssStylesNode == null) { return null; }
        String stylesStr = null;
        try {
            SyItem dItem = mCssStylesNode.getData();
            stylesStr = new String(dItem.mLeafData, "UTF-16LE");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stylesStr;
    }

    /**
     * Finds imageFilename under NDIMG through the word book's findNode with mode 2, reads and
     * decrypts its bytes, then decodes the first mSize bytes with BitmapFactory. Bytes are read
     * only when the item has no cached mLeafData, and they are not stored back into it.
     */
    public Bitmap getPictureImage(String imageFilename) {

        Bitmap image = null;

        if (this.mImageNode != null) {
            // 取得 image data.
            SyTreeNode<SyItem> imageDataNode = this.mWordBook.findNode(this.mImageNode, imageFilename, 2);
            if (imageDataNode != null) {
                SyItem holdItem = imageDataNode.getData();
                byte[] byteArray = null;
                if (holdItem.mLeafData == null) {
                    byteArray = this.mWordBook.getLeafData(holdItem, this.mInputStream);
                }
                if (byteArray != null) {
                    SyDecrypt.decrypt(this.mWordBook.mEncMode, byteArray);
                    // BitmapFactory.decodeByteArray returns null when the bytes do not form a
                    // decodable image.
                    image = BitmapFactory.decodeByteArray(byteArray, 0, holdItem.mSize);
                }
            }
        }

        return image;
    }


    /**
     * Lists the IDs of the leaf children of $$$WARM in tree order, and returns null rather than an
     * empty list when there are none.
     */
    public ArrayList<String> getArrayOfWarmupNames() {

        if (!this.mIsSydOpened || this.mWarmupNode == null) return null;

        ArrayList<String> arr = new ArrayList<>();
        ArrayList<SyTreeNode<SyItem>> children = this.mWarmupNode.getChildren();
        for (SyTreeNode<SyItem> eachNode : children) {
            SyItem dItem = eachNode.getData();
            if (!SyItem.isNode(dItem)) {
                arr.add(dItem.mID);
            }
        } // for
        return arr.size() == 0 ? null : arr;
    }


    // If a warmup doesn't exist, null will be returned.
    public SyTreeNode<SyItem> findWarmupLeaf(String warmupName) {
        // The match ignores case and the first matching leaf is returned, so of two leaves that
        // differ only in case, the earlier one wins.
        if (!this.mIsSydOpened) return null;

        if (this.mWarmupNode != null) {
            ArrayList<SyTreeNode<SyItem>> children = this.mWarmupNode.getChildren();
            for (SyTreeNode<SyItem> eachNode : children) {
                SyItem dItem = eachNode.getData();
                if (!SyItem.isNode(dItem)) {
                    if (dItem.mID.compareToIgnoreCase(warmupName) == 0) { // compareTo == 0 if they are equal strings.
                        return eachNode;
                    }
                }
            } // for
        }
        return null;
    }


    /**
     * Names every child of the root, folder or leaf, other than the four special tags, and returns
     * null when none remain. Leaves are included here but not in findChapterNodeWithIndex, so a
     * position in this list need not equal a chapter index.
     */
    public ArrayList<String> getArrayOfChapterNames() {
        if (!this.mIsSydOpened) { return null; }

        SyTreeNode<SyItem> rootNode = this.mWordBook.getRootNode();
        if (rootNode == null) { return null; }

        // Excluded are "STYLES", "FRMTBL", "NDIMG", "$$$WARM".
        ArrayList<String> arr = new ArrayList<>();
        ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
        for (SyTreeNode<SyItem> eachNode : children) {
            SyItem dItem = eachNode.getData();
            if ( (dItem.mID.compareToIgnoreCase(TAG_STYLES) != 0) &&
                    (dItem.mID.compareToIgnoreCase(TAG_FRMTBL) != 0) &&
                    (dItem.mID.compareToIgnoreCase(TAG_NDIMG) != 0) &&
                    (dItem.mID.compareToIgnoreCase(TAG_WARMUP) != 0) ) {
                arr.add(dItem.mID);
            }
        }

        return arr.size() == 0 ? null : arr;
    }


    /**
     * Uses the same filter and order as getArrayOfChapterNames, but each entry also records
     * through isFolder whether the child is a folder node.
     */
    public ArrayList<ChapterHolder> getArrayOfChapterHolders() {
        if (!this.mIsSydOpened) { return null; }

        SyTreeNode<SyItem> rootNode = this.mWordBook.getRootNode();
        if (rootNode == null) { return null; }

        // Excluded are "STYLES", "FRMTBL", "NDIMG", "$$$WARM".
        ArrayList<ChapterHolder> arr = new ArrayList<>();
        ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
        for (SyTreeNode<SyItem> eachNode : children) {
            SyItem dItem = eachNode.getData();
            if ( (dItem.mID.compareToIgnoreCase(TAG_STYLES) != 0) &&
                    (dItem.mID.compareToIgnoreCase(TAG_FRMTBL) != 0) &&
                    (dItem.mID.compareToIgnoreCase(TAG_NDIMG) != 0) &&
                    (dItem.mID.compareToIgnoreCase(TAG_WARMUP) != 0) ) {

                ChapterHolder data = new ChapterHolder();
                data.chapterName = dItem.mID;
                data.isFolder = SyItem.isNode(dItem);

                arr.add(data);
            }
        } // for
        return arr.size() == 0 ? null : arr;
    }

    /**
     * chapterIndex counts folders the way findChapterNodeWithIndex does. The chapter's TINFO leaf
     * is loaded if needed and decoded as UTF-16LE; null comes back when there is no such chapter,
     * no TINFO leaf, or the decoding fails.
     */
    public String getChapterInfoData(int chapterIndex) {
        if (!this.mIsSydOpened) { return null; }

        // Extract data for the chapter.
        SyTreeNode<SyItem> chapterNode = this.findChapterNodeWithIndex(chapterIndex);
        if (chapterNode != null) {
            String infoData = null;

            SyTreeNode<SyItem> binaryTInfoLeaf = this.findChildLeaf(TAG_TINFO, chapterNode);
            if (binaryTInfoLeaf != null) {
                // loadLeafData caches the decrypted bytes in the item, so a second call does no
                // I/O.
                boolean isOK = this.loadLeafData(binaryTInfoLeaf);
                if (isOK) {
                    byte[] finalData = this.getLeafData(binaryTInfoLeaf);
                    // The data are "UTF-16LE" encoded.
                    try {
                        infoData = new String(finalData, "UTF-16LE");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            } // if (binaryTInfoLeaf != null)

            return infoData;
        } // if (chapterNode != null)

        return null;
    }

    /**
     * Searches only the direct children and skips folders, so a folder named subName is never
     * returned.
     */
    public SyTreeNode<SyItem> findChildLeaf(String subName, SyTreeNode<SyItem> parentNode) {
        if (!this.mIsSydOpened) { return null; }

        if (parentNode != null) {
            ArrayList<SyTreeNode<SyItem>> children = parentNode.getChildren();
            for (SyTreeNode<SyItem> eachNode : children) {
                SyItem dItem = eachNode.getData();
                if (!SyItem.isNode(dItem)) {
                    if (dItem.mID.compareToIgnoreCase(subName) == 0) { // compareTo == 0 if they are equal strings.
                        return eachNode;
                    }
                }
            } // for
        }
        return null;
    }


    /**
     * Only folder children of the root can match; findChapterLeaf runs the same search over
     * leaves.
     */
    public SyTreeNode<SyItem> findChapterNode(String chapterName) {
        if (!this.mIsSydOpened) { return null; }

        SyTreeNode<SyItem> rootNode = this.mWordBook.getRootNode();
        if (rootNode != null) {
            ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
            for (SyTreeNode<SyItem> eachNode : children) {
                SyItem dItem = eachNode.getData();
                if (SyItem.isNode(dItem)) {
                    if (dItem.mID.compareToIgnoreCase(chapterName) == 0) { // compareTo == 0 if they are equal strings.
                        return eachNode;
                    }
                }
            } // for
        }
        return null;
    }


    public SyTreeNode<SyItem> findChapterLeaf(String chapterName) {
        if (!this.mIsSydOpened) { return null; }

        SyTreeNode<SyItem> rootNode = this.mWordBook.getRootNode();
        if (rootNode != null) {
            ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
            for (SyTreeNode<SyItem> eachNode : children) {
                SyItem dItem = eachNode.getData();
                if (!SyItem.isNode(dItem)) {
                    if (dItem.mID.compareToIgnoreCase(chapterName) == 0) { // compareTo == 0 if they are equal strings.
                        return eachNode;
                    }
                }
            } // for
        }
        return null;
    }


    // Counts only folder nodes, excluding "NDIMG" and "$$$WARM".
    public SyTreeNode<SyItem> findChapterNodeWithIndex(int nChapterIndex) {
        if (!this.mIsSydOpened) { return null; }

        SyTreeNode<SyItem> rootNode = this.mWordBook.getRootNode();
        if (rootNode != null) {
            ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
            // i counts only the folders that qualify. With root children Ch1 (folder), NDIMG
            // (folder), intro (leaf) and Ch2 (folder), index 0 gives Ch1 and index 1 gives Ch2; a
            // negative or too-large index gives null.
            int i = 0;
            for (SyTreeNode<SyItem> eachNode : children) {
                SyItem dItem = eachNode.getData();
                if (SyItem.isNode(dItem)) {
                    if ((dItem.mID.compareToIgnoreCase(TAG_NDIMG) != 0) && (dItem.mID.compareToIgnoreCase(TAG_WARMUP) != 0)) {
                        if (i == nChapterIndex) {
                            return eachNode;
                        }
                        i += 1;
                    }
                }
            } // for
        }
        return null;
    }

    // Counts only folder nodes, excluding "NDIMG" and "$$$WARM".
    public int getChapterIndex(String chapterName) {
        // The inverse of findChapterNodeWithIndex: in the layout above, Ch2 gives 1. The result is
        // -1 when no file is open or no qualifying folder matches.
        if (!this.mIsSydOpened) { return -1; }

        SyTreeNode<SyItem> rootNode = this.mWordBook.getRootNode();
        if (rootNode != null) {
            ArrayList<SyTreeNode<SyItem>> children = rootNode.getChildren();
            int i = 0;
            for (SyTreeNode<SyItem> eachNode : children) {
                SyItem dItem = eachNode.getData();
                if (SyItem.isNode(dItem)) {
                    if ((dItem.mID.compareToIgnoreCase(TAG_NDIMG) != 0) && (dItem.mID.compareToIgnoreCase(TAG_WARMUP) != 0)) {
                        // Checked before i advances, so the first qualifying folder gets index 0.
                        if (dItem.mID.compareToIgnoreCase(chapterName) == 0) { // compareTo == 0 if they are equal strings.
                            return i;
                        }
                        i += 1;
                    }
                }
            } // for
        }
        return -1;
    }


    /**
     * Loads every leaf under the chapter, at any depth, so later reads need no I/O.
     */
    public boolean loadChapterData(SyTreeNode<SyItem> chapterNode) {
        if (!this.mIsSydOpened || chapterNode == null) return false;

        return this.loadAllDataUnderNode(chapterNode);
    }

    /**
     * This routine will check sub-folder automatically.
     */
    public boolean loadAllDataUnderNode(SyTreeNode<SyItem> genericNode) {

        // Recursion goes as deep as the folders nest. The result of each nested call is ignored,
        // so true comes back for any non-null node.
        if (genericNode != null) {
            ArrayList<SyTreeNode<SyItem>> children = genericNode.getChildren();
            for (SyTreeNode<SyItem> eachNode : children) {
                SyItem dItem = eachNode.getData();
                if (SyItem.isNode(dItem)) { // is Folder?
                    // Go on with multiple level.
                    this.loadAllDataUnderNode(eachNode);
                } else { // It could be <leaf> or <orphan> ...
                    this.loadLeafData(eachNode);
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Reads and decrypts a leaf's bytes once and caches them. Returns false for null or a folder,
     * and true for a leaf whether its bytes were loaded now or earlier. It uses mWordBook and
     * mInputStream, so it needs an open file.
     */
    public boolean loadLeafData(SyTreeNode<SyItem> leafNode) {
        if (leafNode != null) {
            SyItem holdItem = leafNode.getData();
            if (!SyItem.isNode(holdItem)) { // <leaf> or <orphan>
                if (holdItem.mLeafData == null) { // leafData not yet loaded?
                    byte[] byteArray = this.mWordBook.getLeafData(holdItem, this.mInputStream);
                    SyDecrypt.decrypt(this.mWordBook.mEncMode, byteArray);
                    holdItem.mLeafData = byteArray;
                }
                return true;
            }
        }
        return false;
    }


    /**
     * Returns only the cached bytes: null until loadLeafData or one of the loaders has filled
     * them, and null for a folder.
     */
    public byte[] getLeafData(SyTreeNode<SyItem> leafNode) {
        if (leafNode != null) {
            SyItem holdItem = leafNode.getData();
            if (!SyItem.isNode(holdItem)) { // <leaf> or <orphan>
                return holdItem.mLeafData;
            }
        }
        return null;
    }


    /**
     * Drops the cached bytes of every leaf under the chapter so they can be garbage-collected; a
     * later load reads them again from the stream.
     */
    public boolean freeChapterData(SyTreeNode<SyItem> chapterNode) {
        if (!this.mIsSydOpened || chapterNode == null) return false;

        return this.freeAllDataUnderNode(chapterNode);
    }


    public boolean freeAllDataUnderNode(SyTreeNode<SyItem> genericNode) {

        if (genericNode != null) {
            ArrayList<SyTreeNode<SyItem>> children = genericNode.getChildren();
            for (SyTreeNode<SyItem> eachNode : children) {
                SyItem dItem = eachNode.getData();
                if (SyItem.isNode(dItem)) {
                    // Go on with multiple level.
                    this.freeAllDataUnderNode(eachNode);
                } else { // It could be <leaf> or <orphan> ...
                    dItem.mLeafData = null;
                }
            }
            return true;
        }

        return false;
    }


    /**
     * Same as loadChapterData: every leaf under the node, at any depth, is read and cached.
     */
    public boolean loadTopicData(SyTreeNode<SyItem> topicNode) {
        if (!this.mIsSydOpened || topicNode == null) return false;

        return this.loadAllDataUnderNode(topicNode);
    }


    /**
     * Decodes a topic leaf as UTF-16LE, loading it first when its bytes are not cached. Returns
     * null for a folder, when no file is open, or when the decoding fails.
     */
    public String getTopicData(SyTreeNode<SyItem> topicNode) { // topic's node

        if (!this.mIsSydOpened || topicNode == null) return null;

        String topicData = null;

        SyItem holdItem = topicNode.getData();

        if (!SyItem.isNode(holdItem)) {
            if (holdItem.mLeafData == null) {
                boolean isOK = this.loadLeafData(topicNode);
                if (!isOK) return null;
            }
            try {
                topicData = new String(holdItem.mLeafData, "UTF-16LE");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return topicData;
    }


    /**
     * Lists the IDs of the chapter's leaves other than TINFO; sub-folders are skipped, and null
     * comes back when none remain.
     */
    public ArrayList<String> getArrayOfStudyGoals(SyTreeNode<SyItem> chapterNode) {

        if (!this.mIsSydOpened || chapterNode == null) return null;

        // Excluded are "TINFO".
        ArrayList<String> arr = new ArrayList<>();
        ArrayList<SyTreeNode<SyItem>> children = chapterNode.getChildren();
        for (SyTreeNode<SyItem> eachNode : children) {
            SyItem dItem = eachNode.getData();
            if (!SyItem.isNode(dItem) && (dItem.mID.compareToIgnoreCase(TAG_TINFO) != 0)) {
                arr.add(dItem.mID);
            }
        }

        return arr.size() == 0 ? null : arr;
    }


    // If a study goal doesn't exist, null will be returned.
    public SyTreeNode<SyItem> findStudyGoal(String goalID, SyTreeNode<SyItem> chapterNode) {

        // TINFO is not excluded here, unlike in getArrayOfStudyGoals, so a goalID of "tinfo"
        // returns the chapter's info leaf.
        if (!this.mIsSydOpened || chapterNode == null) return null;

        ArrayList<SyTreeNode<SyItem>> children = chapterNode.getChildren();
        for (SyTreeNode<SyItem> eachNode : children) {
            SyItem dItem = eachNode.getData();
            if (!SyItem.isNode(dItem) && (dItem.mID.compareToIgnoreCase(goalID) == 0)) { // compareTo == 0 if they are equal strings.
                return eachNode;
            }
        } // for

        return null;
    }


}
