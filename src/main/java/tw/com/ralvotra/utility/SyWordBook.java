package tw.com.ralvotra.utility;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The item tree of a syd book. At the data position stands the root node's record; each record is
 * the item's type (one byte, SyItem.TYPE_NODE or TYPE_LEAF), its ID (a LittleEndian unsigned short
 * byte count, then UTF-8), and mItem (int). A leaf's record goes on with mSize and the position of
 * its stored data (ints); a node's record is followed by the records of its mItem children.
 */
public abstract class SyWordBook<T extends SyItem> {
    public int mEncMode;
    private SyTreeNode<T> mRootNode = null;

    public SyWordBook(int encMode) {
        this.mEncMode = encMode;
    }

    // Makes each item that load() reads.
    public abstract T getT();

    public SyTreeNode<T> getRootNode() {
        return this.mRootNode;
    }

    /**
     * Reads the whole tree (rwfType is SydWrapper.RWF_TYPE_ALL); leaf data is read later, on
     * demand, by getLeafData(). Returns false if the tree can't be read.
     */
    public boolean load(SyInputStream in, long dataPosition, int rwfType) {
        try {
            in.seek(dataPosition);
            SyTreeNode<T> root = readItem(in);
            this.mRootNode = SyItem.isNode(root.getData()) ? root : null;
        } catch (IOException ioerr) {
            ioerr.printStackTrace();
            this.mRootNode = null;
        }
        return this.mRootNode != null;
    }

    private SyTreeNode<T> readItem(SyInputStream in) throws IOException {
        T item = getT();
        item.mType = in.readUnsignedByte();
        byte[] id = new byte[in.readUnsignedShort()];
        in.readFully(id);
        item.mID = new String(id, StandardCharsets.UTF_8);
        item.mItem = in.readInt();

        SyTreeNode<T> node = new SyTreeNode<T>(item);
        if (SyItem.isNode(item)) {
            for (int i = 0; i < item.mItem; i++) {
                node.getChildren().add(readItem(in));
            }
        } else {
            item.mSize = in.readInt();
            item.mPosition = in.readInt() & 0xffffffffL;
        }
        return node;
    }

    public SyTreeNode<T> findNode(String id, int type) {
        return findNode(this.mRootNode, id, type);
    }

    /**
     * Finds the first item of the given ID (case ignored) and type under parentNode, looking at its
     * children before their sub-folders.
     */
    public SyTreeNode<T> findNode(SyTreeNode<T> parentNode, String id, int type) {
        if (parentNode == null) { return null; }

        for (SyTreeNode<T> child : parentNode.getChildren()) {
            T item = child.getData();
            if (item.mType == type && item.mID.equalsIgnoreCase(id)) {
                return child;
            }
        }
        for (SyTreeNode<T> child : parentNode.getChildren()) {
            SyTreeNode<T> found = findNode(child, id, type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Returns a new array with the leaf's stored (still encoded) bytes, or null if they can't be read.
    public byte[] getLeafData(T item, SyInputStream in) {
        try {
            byte[] data = new byte[item.mSize];
            in.seek(item.mPosition);
            in.readFully(data);
            return data;
        } catch (IOException ioerr) {
            ioerr.printStackTrace();
            return null;
        }
    }
}
