/*
 * Builds a book as a tree of Item folders and leaves and writes it in one pass: a header, then all
 * leaf bytes, then the tree that points into them. writeItem walks the tree depth first. It
 * appends each leaf's transformed bytes to the data buffer and records that leaf's absolute file
 * offset in the tree. main uses the same tree calls to produce the built-in book, whose sentence
 * times the reader tests rely on.
 */
package tw.com.ralvotra.utility;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Writes syd books in the format that MebookHeader and SyWordBook read: the tests' books, and with
 * main(path) the built-in book, src/main/assets/4719180195210-01-03.syd.
 */
public class SydBookWriter {
    /**
     * A folder has null data and keeps its children in order. folder returns the new child, so
     * chained calls go downward, while leaf and text return this, so chained calls add siblings.
     */
    public static class Item {
        final String id;
        final byte[] data; // null for a folder
        final ArrayList<Item> children = new ArrayList<>();

        Item(String id, byte[] data) {
            this.id = id;
            this.data = data;
        }

        public Item folder(String id) {
            Item folder = new Item(id, null);
            children.add(folder);
            return folder;
        }

        public Item leaf(String id, byte[] data) {
            children.add(new Item(id, data));
            return this;
        }

        public Item text(String id, String text) {
            // Texts are stored as UTF-16LE, two bytes per character.
            return leaf(id, text.getBytes(StandardCharsets.UTF_16LE));
        }
    }

    public final Item root = new Item("", null);
    private final int encodeMode;

    public SydBookWriter(int encodeMode) {
        this.encodeMode = encodeMode;
    }

    // One sentence as GlobalBook.parsingContent reads it; times are m:ss:f.
    public static String sentence(String begin, String end, String org, String trl) {
        return "<wavetime=" + begin + "-" + end + "></wavetime>\r\n<org><p class=\"org\">" + org + "</p></org>\r\n<trl><p class=\"trl\">" + trl + "</p></trl>\r\n";
    }

    public void write(String path) throws IOException {
        // The 12 bytes are MAGIC plus two 4-byte ints, so MAGIC must take 4.
        final int headerSize = 12;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream tree = new ByteArrayOutputStream();
        writeItem(root, tree, data, headerSize);
        try (OutputStream out = new FileOutputStream(path)) {
            out.write(MebookHeader.MAGIC);
            writeInt(out, encodeMode);
            // This is the tree's offset: with 100 bytes of leaf data, the tree starts at byte 112.
            writeInt(out, headerSize + data.size());
            data.writeTo(out);
            tree.writeTo(out);
        }
    }

    private void writeItem(Item item, ByteArrayOutputStream tree, ByteArrayOutputStream data, int dataStart) throws IOException {
        byte[] id = item.id.getBytes(StandardCharsets.UTF_8);
        // Each entry is a type byte, the UTF-8 id length as two little-endian bytes, and then the
        // id.
        tree.write(item.data == null ? SyItem.TYPE_NODE : SyItem.TYPE_LEAF);
        tree.write(id.length & 0xff);
        tree.write(id.length >> 8);
        tree.write(id);
        if (item.data == null) {
            writeInt(tree, item.children.size());
            for (Item child : item.children) {
                writeItem(child, tree, data, dataStart);
            }
        } else {
            // The clone leaves the caller's bytes unchanged. decrypt is run over it so that the
            // reader's decrypt in the same mode gives the original bytes back, which holds only
            // for a transform that undoes itself.
            byte[] stored = item.data.clone();
            SyDecrypt.decrypt(encodeMode, stored);
            writeInt(tree, stored.length);
            writeInt(tree, stored.length);
            // The offset counts from the start of the file, so the first leaf sits at byte 12,
            // right after the header.
            writeInt(tree, dataStart + data.size());
            data.write(stored);
        }
    }

    static void writeInt(OutputStream out, int value) throws IOException {
        // Little-endian: 0x01020304 is written as 04 03 02 01.
        out.write(new byte[] { (byte)value, (byte)(value >> 8), (byte)(value >> 16), (byte)(value >> 24) });
    }

    public static void main(String[] args) throws IOException {
        SydBookWriter book = new SydBookWriter(SyDecrypt.ENCODE_XOR_KEY);
        // The styles text ends in \0, which is why SydWrapperTest checks its styles with
        // startsWith.
        book.root.text("STYLES", ".org{color:#1A237E;font-weight:bold;margin:4px 0;}\r\n.trl{color:#424242;margin:4px 0;}\r\n.voc{color:#2E7D32;}\r\n.exp{color:#5D4037;font-style:italic;}\0");
        Item unit1 = book.root.folder("Unit 1 Greetings");
        // Sentences are numbered across the book from 0 at 0:00, 3 s each. Sentences 0 to 5 fill
        // Unit 1 and end at 0:18, the lite end; 6 to 9 fill the later units up to 0:30.
        unit1.text("1-1 Hello", "<wavetime=0:00:0-0:03:0></wavetime>\r\n<org><p class=\"org\">Hello, my name is Amy.</p></org>\r\n<trl><p class=\"trl\">你好，我的名字是艾美。</p></trl>\r\n"
                + "<voc><span class=\"voc\">name (n.) 名字</span></voc>\r\n<explain><span class=\"exp\">Say <b>my name is</b> to tell who you are.</span></explain>\r\n"
                + sentence("0:03:0", "0:06:0", "Nice to meet you.", "很高興認識你。"));
        unit1.text("1-2 Good Morning", sentence("0:06:0", "0:09:0", "Good morning, Mr. Lee.", "早安，李先生。")
                + sentence("0:09:0", "0:12:0", "How are you today?", "你今天好嗎？"));
        unit1.folder("1-3 Practice").text("1-3-1 Dialogue", sentence("0:12:0", "0:15:0", "I am fine, thank you.", "我很好，謝謝。")
                + sentence("0:15:0", "0:18:0", "See you tomorrow.", "明天見。"));
        book.root.text("Unit 2 At School", sentence("0:18:0", "0:21:0", "This is my classroom.", "這是我的教室。")
                + sentence("0:21:0", "0:24:0", "Where is the library?", "圖書館在哪裡？"));
        book.root.folder("Unit 3 Food").text("3-1 Lunch", sentence("0:24:0", "0:27:0", "I would like some noodles.", "我想要一些麵。")
                + sentence("0:27:0", "0:30:0", "The soup is hot.", "湯很燙。"));
        // Warm-ups sit under the $$$WARM folder, with audio after the units from 0:30 on.
        book.root.folder("$$$WARM")
                .text("Warm-up 1", sentence("0:30:0", "0:32:0", "Hi!", "嗨！") + sentence("0:32:0", "0:34:0", "Bye!", "再見！"))
                .text("Warm-up 2", sentence("0:34:0", "0:36:0", "Thank you.", "謝謝。") + sentence("0:36:0", "0:38:0", "You are welcome.", "不客氣。"))
                .text("Warm-up 3", sentence("0:38:0", "0:40:0", "Sorry.", "對不起。"));
        book.write(args[0]);
    }
}
