/*
 * Decodes a recycle status packet from a PacketBuffer into a Data with Entry rows, checking
 * counts, slots and hashes as it reads, and builds the outgoing request packets from that Data.
 * read consumes the buffer in a fixed order: the header ints and message, then each entry row
 * followed by its item's own detail block, then the selected slot list, then an optional trailing
 * mode. request and groupPacket both write data.nonce first, so they need a Data with a non-zero
 * nonce. requestGroup sends groupPacket's buffer as REQUEST, and openLowQuality sends OPEN with no
 * body.
 */
package game;

import app.util.PacketBuffer;

import java.util.HashSet;

public final class RecycleClient {
    public static final String COMPACT_MARKER = "ANYING_RECYCLE_COMPACT_SLOTS_V1";
    public static final String SHORTCUT_MARKER = "ANYING_RECYCLE_SHORTCUT_V1";
    public static final int REQUEST = 3801;
    public static final int STATUS = 3802;
    public static final int OPEN = 3803;

    public static final class Entry {
        public static final String SHORTCUT_MARKER = "ANYING_RECYCLE_SHORTCUT_V1";

        public int slot;

        public String hash;

        public Object item;
    }

    public static final class Data {
        public static final String SHORTCUT_MARKER = "ANYING_RECYCLE_SHORTCUT_V1";

        public int nonce;
        public int treasure;
        public int result;
        public int count;
        public int min;
        public int max;
        public int mode;
        public String message;
        public Entry[] entries;
        public int[] selected;
    }

    public static Data read(Object source) {
        PacketBuffer buffer = (PacketBuffer) source;
        Data data = new Data();
        data.nonce = buffer.readInt();
        data.treasure = buffer.readInt();
        data.result = buffer.readInt();
        data.message = buffer.readString();
        data.count = buffer.readInt();
        data.min = buffer.readInt();
        data.max = buffer.readInt();
        int entryCount = buffer.readInt();
        // The header is checked before any entry is allocated: result must be 0 to 2, and both
        // count and the entry count are capped at 256.
        if (data.nonce == 0 || data.treasure < 0 || data.result < 0 || data.result > 2 || data.count < 0 || data.count > 256
                || data.min < 0 || data.max < data.min || entryCount < 0 || entryCount > 256) {
            throw new IllegalArgumentException("\u56de\u6536\u4fe1\u606f\u65e0\u6548");
        }
        data.entries = new Entry[entryCount];
        // Holds every entry slot seen so far, so a repeated slot is rejected here and the selected
        // list below can be checked against it.
        HashSet used = new HashSet();
        for (int i = 0; i < entryCount; i++) {
            Entry entry = new Entry();
            entry.slot = buffer.readInt();
            entry.hash = buffer.readString();
            entry.item = RewardClient.readNativeItem(buffer);
            // the native item reads its extra info from the same buffer
            try {
                // readDetail is looked up by name at run time; any failure, including a missing
                // class or method, is wrapped in IllegalStateException and aborts the whole read.
                Class.forName("app.equipment.Item").getMethod("readDetail", new Class[] { PacketBuffer.class })
                        .invoke(entry.item, new Object[] { buffer });
            } catch (Exception ex) {
                throw new IllegalStateException("Native recycle item extra info unavailable", ex);
            }
            // The check runs only after the item and its detail are read, so the buffer has
            // already moved past the row; the hash must be exactly 64 lowercase hex characters.
            if (entry.slot < 0 || entry.slot >= 256 || !entry.hash.matches("[0-9a-f]{64}")
                    || !used.add(Integer.valueOf(entry.slot))) {
                throw new IllegalArgumentException("\u56de\u6536\u9053\u5177\u4fe1\u606f\u65e0\u6548");
            }
            data.entries[i] = entry;
        }
        int selectedCount = buffer.readInt();
        if (selectedCount != data.count) {
            throw new IllegalArgumentException("\u56de\u6536\u6570\u91cf\u4e0d\u4e00\u81f4");
        }
        data.selected = new int[selectedCount];
        HashSet selected = new HashSet();
        for (int i = 0; i < selectedCount; i++) {
            data.selected[i] = buffer.readInt();
            // Each selected slot must be one of the entry slots and may appear only once; with
            // entry slots 4 and 7, the selection [7, 7] fails on its second value.
            if (!used.contains(Integer.valueOf(data.selected[i])) || !selected.add(Integer.valueOf(data.selected[i]))) {
                throw new IllegalArgumentException("\u56de\u6536\u4f30\u4ef7\u65e0\u6548");
            }
        }
        // mode is optional: if bytes remain, one int is read, and otherwise mode stays 0.
        if (buffer.remaining() != 0) {
            data.mode = buffer.readInt();
        }
        // Any bytes left after mode are rejected; count 0 requires min and max both 0, and count
        // above 0 requires min of at least 1, so count 2 with min 0 fails.
        if (data.mode < 0 || data.mode > 1 || buffer.remaining() != 0
                || data.count == 0 && (data.min != 0 || data.max != 0)
                || data.count > 0 && data.min == 0) {
            throw new IllegalArgumentException("\u56de\u6536\u62a5\u6587\u4e0d\u5b8c\u6574");
        }
        return data;
    }

    /**
     * The body is five ints in the order nonce, treasure, extra, lock, mode; a null Data or zero
     * nonce returns false without sending, and otherwise the send's result is returned.
     */
    public static boolean request(Object client, Data data, int treasure, int extra, int lock, int mode) {
        if (data == null || data.nonce == 0) {
            return false;
        }
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeInt(data.nonce);
        buffer.writeInt(treasure);
        buffer.writeInt(extra);
        buffer.writeInt(lock);
        buffer.writeInt(mode);
        return PetClient.sendPacket(client, REQUEST, buffer);
    }

    /**
     * The layout is nonce, the constants 5, -1, 0, 0, then the entry count and each slot; 1 to 56
     * entries with distinct slots 0 to 95 are allowed, and bad input throws rather than returning
     * false.
     */
    public static PacketBuffer groupPacket(Data data, Entry[] entries) {
        if (data == null || data.nonce == 0 || entries == null || entries.length < 1 || entries.length > 56) {
            throw new IllegalArgumentException("Invalid recycle selection");
        }
        PacketBuffer buffer = new PacketBuffer();
        buffer.writeInt(data.nonce);
        buffer.writeInt(5);
        buffer.writeInt(-1);
        buffer.writeInt(0);
        buffer.writeInt(0);
        buffer.writeInt(entries.length);
        HashSet slots = new HashSet();
        for (int i = 0; i < entries.length; i++) {
            Entry entry = entries[i];
            if (entry == null || entry.slot < 0 || entry.slot >= 96 || !slots.add(Integer.valueOf(entry.slot))) {
                throw new IllegalArgumentException("Invalid recycle selection slot");
            }
            buffer.writeInt(entry.slot);
        }
        return buffer;
    }

    public static boolean requestGroup(Object client, Data data, Entry[] entries) {
        // groupPacket throws before anything is sent if the selection is invalid.
        return PetClient.sendPacket(client, REQUEST, groupPacket(data, entries));
    }

    public static boolean openLowQuality(Object client) {
        return PetClient.sendPacket(client, OPEN, null);
    }
}
