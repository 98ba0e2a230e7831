/*
 * Wraps a read-only RandomAccessFile so callers seek to an absolute position and then read from
 * it. Each multi-byte read turns the file's LittleEndian bytes into a Java value. The caller owns
 * the stream and closes it.
 */
package tw.com.ralvotra.utility;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Read-only access to a syd file at any position. Numbers in the file are in LittleEndian order.
 */
public class SyInputStream {
    private RandomAccessFile mFile;

    public SyInputStream(String fullPath) throws FileNotFoundException {
        this.mFile = new RandomAccessFile(fullPath, "r");
    }

    public void seek(long position) throws IOException {
        this.mFile.seek(position);
    }

    public void readFully(byte[] buffer) throws IOException {
        this.mFile.readFully(buffer);
    }

    public int readUnsignedByte() throws IOException {
        return this.mFile.readUnsignedByte();
    }

    public int readUnsignedShort() throws IOException {
        // RandomAccessFile reads big-endian, so the bytes are swapped: bytes 0x34 0x12 give
        // 0x1234, widened to 0..65535.
        return Short.toUnsignedInt(Short.reverseBytes(this.mFile.readShort()));
    }

    public int readInt() throws IOException {
        // The result is signed; callers that need an unsigned value mask it with 0xffffffffL.
        return Integer.reverseBytes(this.mFile.readInt());
    }

    public void close() throws IOException {
        this.mFile.close();
    }
}
