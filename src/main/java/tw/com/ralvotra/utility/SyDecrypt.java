package tw.com.ralvotra.utility;

/**
 * The encode modes of a syd book's leaf data. Mode 1 XORs each byte with a running key, so the
 * same call both encodes and decodes.
 */
public class SyDecrypt {
    public static final int ENCODE_NONE = 0;
    public static final int ENCODE_XOR_KEY = 1;

    public static void decrypt(int encodeMode, byte[] data) {
        if (data == null || encodeMode != ENCODE_XOR_KEY) { return; }

        int key = 0xA7;
        for (int i = 0; i < data.length; i++) {
            data[i] ^= key;
            key = (key * 33 + 17) & 0xff;
        }
    }
}
