package tests;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import app.util.PacketBuffer;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** The byte format every message and data file rests on. */
class PacketBufferFormatTest {

    /**
     * Little-endian values, 64-bit values as two ints high word first, strings as a u16 byte count
     * and GBK bytes; one cursor for writing and reading; a small buffer grows and keeps its bytes.
     */
    @Test
    void writesLittleEndianGbkAndReadsBackWithOneCursor() {
        // Capacity 2 against the 20 bytes written, so the writes must grow the array and keep what
        // was already written.
        PacketBuffer buf = new PacketBuffer(2);
        buf.writeByte(-1);
        buf.writeShort(-2);
        buf.writeInt(0x01020304);
        buf.writeLong(0x0000000500000006L);
        // The count 3 is in bytes, not characters: A takes one GBK byte and 中 takes two.
        buf.writeString("A中");
        byte[] expected = {
            (byte) 0xFF,
            (byte) 0xFE, (byte) 0xFF,
            4, 3, 2, 1,
            5, 0, 0, 0, 6, 0, 0, 0,
            3, 0, 'A', (byte) 0xD6, (byte) 0xD0,
        };
        assertEquals(expected.length, buf.length());
        // After growth, data() can be longer than length(), so only the written bytes are
        // compared.
        assertArrayEquals(expected, Arrays.copyOf(buf.data(), buf.length()));

        buf.setPosition(0);
        assertEquals(-1, buf.readByte());
        assertEquals(65534, buf.readUnsignedShort());
        assertEquals(0x01020304, buf.readInt());
        assertEquals(0x0000000500000006L, buf.readLong());
        assertEquals("A中", buf.readString());
        assertEquals(0, buf.remaining());

        PacketBuffer received = new PacketBuffer(new byte[] {(byte) 0xFE, (byte) 0xFF, (byte) 0x80});
        assertEquals(-2, received.readShort());
        assertEquals(128, received.readUnsignedByte());
    }
}
