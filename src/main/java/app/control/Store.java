package app.control;

import app.equipment.Item;
import app.util.PacketBuffer;
import game.GemClient;

/** The player's warehouse (messages 539-542): its items and capacity. */
public final class Store {

    public final Contents items = new Contents();

    public static final class Contents {
        public Item[] slots = new Item[0];
        public int capacity;

        /**
         * Reads the whole warehouse: i16 slot count, then per slot a presence flag and, when
         * present, u8 item kind and the item (the layout of the service-menu item, 2053).
         */
        public final void readFrom(PacketBuffer buf) {
            // Signed i16; a negative count throws when the array is made.
            int count = buf.readShort();
            Item[] read = new Item[count];
            // Slots without the presence flag stay null.
            for (int i = 0; i < count; i++) {
                if (buf.readBoolean()) {
                    Item item = Item.create(buf.readByte());
                    item.readFrom(buf);
                    GemClient.readFullNetwork(item, buf);
                    read[i] = item;
                }
            }
            // Replaced only after every slot is read, so a read that throws keeps the previous
            // contents.
            this.slots = read;
        }
    }
}
