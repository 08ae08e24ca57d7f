/*
 * Builds a byte array by appending into an internal array that doubles in size as needed. Reads
 * are bounded by the count of bytes written, not by the array's capacity.
 */
package io.tcell.webapp;

import java.util.Arrays;

public class ByteArrayBuilder {
    private byte[] buffer;
    private int numBytes;
    private static final int DEFAULT_INITIAL_CAPACITY = 500;

    public ByteArrayBuilder() {
        this(DEFAULT_INITIAL_CAPACITY);
    }
    public ByteArrayBuilder(int initialCapacity) {
        this.buffer = new byte[initialCapacity];
    }

    public int length() {
        return this.numBytes;
    }


    public ByteArrayBuilder append(byte b) {
        // A single byte is wrapped in a one-element array and goes through the same capacity
        // check.
        return append(new byte[] { b });
    }

    public ByteArrayBuilder append(byte[] bytes) {
        return append(bytes, 0, bytes.length);
    }

    public ByteArrayBuilder append(byte[] bytes, int offset, int len) {
        checkCapacity(len);
        System.arraycopy(bytes, offset, this.buffer, this.numBytes, len);
        this.numBytes += len;
        return this;
    }

    public byte[] toArray() {
        // Returns a copy trimmed to the written length, so later appends do not change it.
        return Arrays.copyOf(this.buffer, this.numBytes);
    }

    /**
     * The index must lie within the written bytes; spare capacity beyond them cannot be read.
     */
    public byte byteAt(int index) {
        if (index < 0 || index >= this.numBytes)
            throw new ArrayIndexOutOfBoundsException(index);
        return buffer[index];
    }

    /**
     * Copies from srcBegin up to but not including srcEnd; e.g. 2 and 5 copy three bytes. Bounds
     * are checked against the written bytes, and room in dst is left to System.arraycopy.
     */
    public void getBytes(int srcBegin, int srcEnd, byte[] dst, int dstBegin) {
        if (srcBegin < 0)
            throw new ArrayIndexOutOfBoundsException(srcBegin);
        if (srcEnd < 0 || srcEnd > this.numBytes)
            throw new ArrayIndexOutOfBoundsException(srcEnd);
        if (srcBegin > srcEnd)
            throw new ArrayIndexOutOfBoundsException("srcBegin > srcEnd");
        System.arraycopy(this.buffer, srcBegin, dst, dstBegin, srcEnd - srcBegin);
    }

    /**
     * Doubles the size until the needed space fits; for example, 500 bytes with 1,200 needed grows
     * to 2,000. A zero initial capacity grows from 1.
     */
    private void checkCapacity(int bytesToWrite) {
        int spaceNeeded = bytesToWrite + this.numBytes;
        if (this.buffer.length >= spaceNeeded)
            return;
        int newBufferSize = Math.max(1, this.buffer.length);
        while ((newBufferSize *= 2) < spaceNeeded);
        byte[] newBuffer = new byte[newBufferSize];
        System.arraycopy(this.buffer, 0, newBuffer, 0, this.numBytes);
        this.buffer = newBuffer;
    }
}
