/*
 * A growable byte array with one cursor that encodes and decodes little-endian integers, 16-bit
 * length-prefixed GBK strings and raw byte runs. Reads and writes share the cursor, so a caller
 * writes, calls setPosition(0), then reads back. Writes grow the array through ensure and raise
 * length as a high-water mark. readFrom fills the whole array from a stream and makes all of it
 * valid. consume and compact act as a send queue: they mark the sent prefix, then shift the unsent
 * tail to the front.
 */
package app.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * The buffer of every message and data file. One cursor serves reads and writes; {@link #length()}
 * is the number of valid bytes. Values are little-endian; strings are a 16-bit byte count followed
 * by the GBK bytes. Writes grow the array.
 */
public final class PacketBuffer {

    public static final String CHARSET = "GBK";

    private byte[] data;
    private int position;
    private int length;

    public PacketBuffer() {
        this(64);
    }

    public PacketBuffer(int capacity) {
        // A negative capacity becomes an empty array; the first write then grows it to at least 16
        // bytes.
        this.data = new byte[Math.max(0, capacity)];
    }

    public PacketBuffer(byte[] data) {
        // The caller's array is wrapped as is, with every byte valid and the cursor at 0.
        this.data = data;
        this.length = data.length;
    }

    public final byte[] data() {
        return this.data;
    }

    public final int capacity() {
        return this.data.length;
    }

    public final int length() {
        return this.length;
    }

    public final int position() {
        return this.position;
    }

    public final void setPosition(int position) {
        this.position = position;
    }

    public final int remaining() {
        return this.length - this.position;
    }

    public final void reset() {
        this.position = 0;
        this.length = 0;
    }

    private void ensure(int extra) {
        int needed = this.position + extra;
        if (needed > this.data.length) {
            // Growth at least doubles: at capacity 64 and position 60, writing 8 bytes needs 68,
            // so the new array has max(68, 144) = 144 bytes.
            byte[] grown = new byte[Math.max(needed, this.data.length * 2 + 16)];
            // Only the valid prefix is carried over into the larger array.
            System.arraycopy(this.data, 0, grown, 0, this.length);
            this.data = grown;
        }
    }

    private void written() {
        // Length only grows, so rewriting earlier bytes after setPosition keeps the later bytes
        // valid.
        if (this.position > this.length) {
            this.length = this.position;
        }
    }

    /** Reads may go up to the array's end: loaders copy bytes straight into data() and read them. */
    private void need(int count) {
        if (this.position + count > this.data.length) {
            throw new IndexOutOfBoundsException("read past end: " + (this.position + count) + " > " + this.data.length);
        }
    }

    public final int readByte() {
        need(1);
        return this.data[this.position++];
    }

    public final int readUnsignedByte() {
        // Masking undoes sign extension: the byte 0xF0 reads as -16 here and becomes 240.
        return readByte() & 0xff;
    }

    public final boolean readBoolean() {
        return readByte() != 0;
    }

    public final int readShort() {
        need(2);
        // The high byte is left unmasked, but the cast to short below fixes the sign either way.
        int value = (this.data[this.position] & 0xff) | (this.data[this.position + 1] << 8);
        this.position += 2;
        return (short) value;
    }

    public final int readUnsignedShort() {
        return readShort() & 0xffff;
    }

    public final int readInt() {
        need(4);
        // Each byte is masked before shifting; bytes 01 02 00 00 give 0x0201 = 513.
        int value = (this.data[this.position] & 0xff) | (this.data[this.position + 1] & 0xff) << 8
                | (this.data[this.position + 2] & 0xff) << 16 | (this.data[this.position + 3] & 0xff) << 24;
        this.position += 4;
        return value;
    }

    /** Two ints, the high word first. */
    public final long readLong() {
        long high = readInt();
        // The low int is masked so its sign bit cannot spill into the high word, and the
        // sign-extended high int gives the sign.
        return (high << 32) | (readInt() & 0xffffffffL);
    }

    public final byte[] readBytes(int count) {
        need(count);
        byte[] bytes = new byte[count];
        System.arraycopy(this.data, this.position, bytes, 0, count);
        this.position += count;
        return bytes;
    }

    public final String readString() {
        // The count is unsigned, so a string may hold up to 65535 encoded bytes.
        int count = readUnsignedShort();
        try {
            return new String(readBytes(count), CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public final void writeByte(int value) {
        ensure(1);
        this.data[this.position++] = (byte) value;
        written();
    }

    public final void writeBoolean(boolean value) {
        writeByte(value ? 1 : 0);
    }

    public final void writeShort(int value) {
        ensure(2);
        this.data[this.position++] = (byte) value;
        this.data[this.position++] = (byte) (value >> 8);
        written();
    }

    public final void writeInt(int value) {
        ensure(4);
        this.data[this.position++] = (byte) value;
        this.data[this.position++] = (byte) (value >> 8);
        this.data[this.position++] = (byte) (value >> 16);
        this.data[this.position++] = (byte) (value >> 24);
        written();
    }

    /** Two ints, the high word first. */
    public final void writeLong(long value) {
        writeInt((int) (value >> 32));
        writeInt((int) value);
    }

    public final void writeBytes(byte[] bytes) {
        writeBytes(bytes, 0, bytes.length);
    }

    public final void writeBytes(byte[] bytes, int offset, int count) {
        ensure(count);
        System.arraycopy(bytes, offset, this.data, this.position, count);
        this.position += count;
        written();
    }

    public final void writeString(String text) {
        byte[] bytes;
        try {
            // A null string is written as an empty one, a zero count with no bytes.
            bytes = (text == null ? "" : text).getBytes(CHARSET);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        writeShort(bytes.length);
        writeBytes(bytes);
    }

    /** Appends the first count bytes of another buffer. */
    public final void writeBuffer(PacketBuffer source, int count) {
        // This reads from the start of the source's array and ignores its cursor.
        writeBytes(source.data, 0, count);
    }

    /** Appends count bytes read at the source's cursor, advancing it. */
    public final void copyFrom(PacketBuffer source, int count) {
        writeBytes(source.readBytes(count));
    }

    /** Fills the whole array from the stream; the buffer then holds capacity() valid bytes. */
    public final void readFrom(InputStream in) {
        try {
            int offset = 0;
            // read may return fewer bytes than asked, so the loop repeats until the array is full.
            while (offset < this.data.length) {
                int read = in.read(this.data, offset, this.data.length - offset);
                if (read < 0) {
                    throw new IOException("end of inputstream");
                }
                offset += read;
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        this.position = 0;
        this.length = this.data.length;
    }

    /** Bytes held for sending: everything written and not yet consumed. */
    public final int available() {
        return this.length;
    }

    /** Marks the first count bytes as sent; {@link #compact()} drops them. */
    public final void consume(int count) {
        // Sets the cursor to the sent count, clamped to the valid length.
        this.position = Math.min(count, this.length);
    }

    public final void compact() {
        // With length 10 after consume(4), the 6 unsent bytes move to the front; length and
        // position both become 6, so the next write appends after them.
        System.arraycopy(this.data, this.position, this.data, 0, this.length - this.position);
        this.length -= this.position;
        this.position = this.length;
    }

    public final void discard() {
        reset();
    }
}
