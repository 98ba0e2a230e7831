package tw.com.ralvotra.utility;

/**
 * One item of a syd book's tree: a node (folder) or a leaf.
 */
public class SyItem {
    public static final int TYPE_NODE = 1;
    public static final int TYPE_LEAF = 2;

    public int mType;
    public String mID;
    public int mItem;       // A node's number of children; a leaf's plain data length in bytes.
    public int mSize;       // A leaf's stored data length in bytes.
    public long mPosition;  // Where a leaf's stored data starts in the file.
    public byte[] mLeafData = null;  // A leaf's plain data, once loaded.

    public static boolean isNode(SyItem item) {
        return item.mType == TYPE_NODE;
    }
}
