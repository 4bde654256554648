/*
 * Decodes the consignment status packet into a Data snapshot with its Entry rows, and encodes
 * request packets that echo the snapshot's nonce plus, when a row is selected, that row's id,
 * currency and snapshot string. read checks each count and range it decodes and throws
 * IllegalArgumentException on bad input, so a caller gets either a complete Data or an exception.
 * netPrice computes a seller's proceeds after tax. request sends through PetClient with the
 * REQUEST opcode.
 */
package game;

import app.util.PacketBuffer;

import java.util.UUID;

public final class ConsignmentClient {
    public static final int REQUEST = 3851;
    public static final int STATUS = 3852;

    private ConsignmentClient() {}

    public static final class Entry {
        public int id;
        public int price;
        public int net;
        public int currency;
        public int itemId;
        public int amount;
        public String seller;
        public String state;
        public String remaining;
        public String snapshot;
        public Object item;
    }

    public static final class Data {
        public int nonce, mode, page, total, money, treasure, result;
        /**
         * Stays at 5 when the status packet ends before its tax field.
         */
        public int taxPercent = 5;
        public int category, sort, moneyFilter;
        public String message;
        public String search = "";
        public boolean hasFilters;
        /**
         * Stays all zero unless the packet carries the trailing balance block.
         */
        public int[] ashBalances = new int[4];
        public Entry[] entries;
    }

    public static Data read(Object payload) {
        PacketBuffer in = (PacketBuffer) payload;
        Data data = new Data();
        data.nonce = in.readInt();
        data.mode = in.readInt();
        data.page = in.readInt();
        data.total = in.readInt();
        data.money = in.readInt();
        data.treasure = in.readInt();
        data.message = in.readString();
        int count = in.readInt();
        // Mode 2 allows up to 256 rows and the other modes at most 6, so a corrupt count cannot
        // force a huge array allocation.
        if (data.mode < 0 || data.mode > 2 || data.page < 0 || data.total < 0
                || count < 0 || count > (data.mode == 2 ? 256 : 6))
            throw new IllegalArgumentException("寄售列表格式无效");
        data.entries = new Entry[count];
        for (int i = 0; i < count; i++) {
            Entry entry = new Entry();
            entry.id = in.readInt(); entry.price = in.readInt(); entry.net = in.readInt();
            entry.currency = in.readInt();
            if (entry.currency < 0 || entry.currency > 5)
                throw new IllegalArgumentException("寄售币种无效");
            entry.seller = in.readString(); entry.state = in.readString();
            entry.remaining = in.readString(); entry.snapshot = in.readString();
            if (data.mode == 2) {
                entry.itemId = in.readInt();
                entry.amount = in.readInt();
            } else {
                // Rows outside mode 2 carry a full item object instead of the itemId and amount
                // pair; readNativeItem and then readDetail consume consecutive bytes of the same
                // buffer, so their order matters.
                entry.item = RewardClient.readNativeItem(in);
                // The native item class reads its extra attributes from the same packet.
                try {
                    Class.forName("app.equipment.Item").getMethod("readDetail", PacketBuffer.class)
                            .invoke(entry.item, in);
                } catch (Exception e) {
                    throw new IllegalStateException("寄售物品属性读取失败", e);
                }
            }
            data.entries[i] = entry;
        }
        // The trailing blocks are positional and each is read only if bytes remain, so a sender
        // that includes the filters must also send result and tax before them.
        if (in.remaining() > 0) {
            data.result = in.readInt();
        }
        if (in.remaining() > 0) {
            data.taxPercent = in.readInt();
        }
        if (in.remaining() > 0) {
            data.category = in.readInt(); data.sort = in.readInt();
            data.moneyFilter = in.readInt(); data.search = in.readString();
            data.hasFilters = true;
            if (data.category < 0 || data.category > 16
                    || data.sort < 0 || data.sort > 4
                    || data.moneyFilter < 0 || data.moneyFilter > 6
                    || data.search.length() > 30)
                throw new IllegalArgumentException("筛选回包无效");
        }
        if (in.remaining() > 0) {
            // The balance block starts with its own count, which must be exactly 4 to match
            // ashBalances.
            if (in.readInt() != 4) throw new IllegalArgumentException("灰烬余额回包无效");
            for (int i = 0; i < 4; i++) {
                data.ashBalances[i] = in.readInt();
                if (data.ashBalances[i] < 0)
                    throw new IllegalArgumentException("灰烬余额无效");
            }
        }
        // Leftover bytes mean the layout did not match, so the whole packet is rejected rather
        // than partly used.
        if (in.remaining() != 0 || data.result < 0 || data.result > 2
                || data.taxPercent < 0 || data.taxPercent > 99)
            throw new IllegalArgumentException("寄售消息格式无效");
        return data;
    }

    public static int netPrice(int price, int taxPercent) {
        if (price < 0 || taxPercent < 0 || taxPercent > 99)
            throw new IllegalArgumentException("价格无效");
        // Tax rounds up and is computed in long so price times percent cannot overflow; for price
        // 101 at 5 percent, (505 + 99) / 100 = 6, giving a net of 95.
        long tax = ((long) price * taxPercent + 99L) / 100L;
        return price - (int) tax;
    }

    /**
     * Same request with moneyFilter 0.
     */
    public static boolean request(Object game, Data data, int mode, int category,
            int page, int sort, String search, Entry selected, int itemId,
            int amount) {
        return request(game, data, mode, category, page, sort, search, selected,
                itemId, amount, 0);
    }

    public static boolean request(Object game, Data data, int mode, int category,
            int page, int sort, String search, Entry selected, int itemId,
            int amount, int moneyFilter) {
        PacketBuffer out = new PacketBuffer();
        out.writeInt(data.nonce); out.writeInt(mode); out.writeInt(category); out.writeInt(page); out.writeInt(sort);
        out.writeString(search);
        // The selected row id is written twice, with 0 and -1 as the respective no-selection
        // values; data must not be null because its nonce is written first.
        out.writeInt(selected == null ? 0 : selected.id);
        out.writeInt(selected == null ? -1 : selected.id);
        out.writeInt(selected == null ? 0 : PetHatchPanel.itemId(selected.item));
        out.writeInt(itemId); out.writeInt(amount);
        out.writeInt(selected == null ? 0 : selected.currency);
        out.writeString(selected == null ? "" : selected.snapshot);
        // A fresh random UUID string goes into each request, so two otherwise identical requests
        // differ.
        out.writeString(UUID.randomUUID().toString());
        out.writeInt(moneyFilter);
        return PetClient.sendPacket(game, REQUEST, out);
    }
}
