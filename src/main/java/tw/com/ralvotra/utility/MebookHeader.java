package tw.com.ralvotra.utility;

import java.io.IOException;
import java.util.Arrays;

/**
 * The head of a syd file: the magic "MEBK", the encode mode of the leaves' data (see SyDecrypt)
 * and the position of the item tree, as two LittleEndian ints.
 */
public class MebookHeader {
    public static final byte[] MAGIC = { 'M', 'E', 'B', 'K' };

    public int mEncodeMode;
    public long mDataPosition;

    public void load(SyInputStream in, long position) throws MebookException {
        try {
            byte[] magic = new byte[MAGIC.length];
            in.seek(position);
            in.readFully(magic);
            if (!Arrays.equals(magic, MAGIC)) {
                throw new MebookException("Not a syd book");
            }
            this.mEncodeMode = in.readInt();
            this.mDataPosition = in.readInt() & 0xffffffffL;
        } catch (IOException ioerr) {
            throw new MebookException("Not a syd book: " + ioerr.getMessage());
        }
    }
}
