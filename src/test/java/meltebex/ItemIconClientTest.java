/*
 * Checks that item icon drawing takes its picture from the icon cache keyed by ItemIconIndex
 * resource names, and hands back to the caller's own renderer when no picture is available. main
 * first compares every row of the index TSV with ItemIconIndex.resource. It then reaches the
 * private static IMAGES map and MISSING set by reflection, so one resource can be made present and
 * later made missing without touching disk. Draws go through WingClient and ItemIconClient into
 * the recording Graphics below. Its counters are never reset, so each later check compares running
 * totals. If an icon zip is found, every entry is also decoded with RleImage.
 */
package meltebex;

import app.equipment.Item;

import app.util.PacketBuffer;
import app.ui.RleImage;
import app.ui.Sprite;

import game.ItemIconClient;
import game.ItemIconIndex;
import game.WingClient;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Proves normal item drawing delegates to native IMG art while keeping the
 * existing fallback, count text and selection mask for missing resources.
 */
public final class ItemIconClientTest {
    public static void main(String[] args) throws Exception {
        // Each row is "id<TAB>resource"; a row with no tab throws ArrayIndexOutOfBoundsException
        // and a non-numeric id throws NumberFormatException, so a malformed index fails the run.
        BufferedReader index = new BufferedReader(new InputStreamReader(
                new java.io.FileInputStream("assets/item-icons/index.tsv"), "UTF-8"));
        String line;
        int routes = 0;
        while ((line = index.readLine()) != null) {
            String[] row = line.split("\t");
            require(row[1].equals(ItemIconIndex.resource(Integer.parseInt(row[0]))),
                    "route " + row[0]);
            routes++;
        }
        index.close();
        // A lower bound on the row count, so a truncated or empty index fails even though every
        // row it has matched.
        require(routes > 300, "complete item catalogue");
        // These ids must get no route at all, per the message for native and gem icons, so drawing
        // them stays with the caller.
        require(ItemIconIndex.resource(0) == null
                && ItemIconIndex.resource(1333000400) == null
                && ItemIconIndex.resource(2000000300) == null,
                "native and gem icons untouched");

        // Placing an empty Sprite subclass in IMAGES under the routed name lets the draw path find
        // an image at once; the recording Graphics never reads its pixels.
        Field imagesField = ItemIconClient.class.getDeclaredField("IMAGES");
        imagesField.setAccessible(true);
        Map images = (Map) imagesField.get(null);
        String resource = ItemIconIndex.resource(1333600101);
        images.put(resource, new Sprite() {});

        // maxStack 99 with count 30 makes the item stackable, which is the case where the count
        // "30" must be drawn; restriction -1 goes with the first draw producing no mask.
        Item item = Item.create(5);
        item.id = 1333600101;
        item.maxStack = 99;
        item.count = 30;
        item.restriction = -1;
        Graphics g = new Graphics();
        // Entering through WingClient.drawItemIcon shows that the hook reaches the icon renderer;
        // true means it drew the item itself.
        require(WingClient.drawItemIcon(g, item, 7, 11, true), "real WingClient hook");
        require(g.draws == 1 && g.x == 7 && g.y == 11
                && g.width == 24 && g.height == 24, "native 24px image coordinates");
        // -1 is 0xFFFFFFFF, opaque white in ARGB.
        require(g.counts == 1 && "30".equals(g.text) && g.color == -1,
                "native white count");

        // With restriction 4, restrictionState 0 and the flag false, counts must stay at 1 (no new
        // count text) while masks rises to 1 with 0x90FF0000.
        item.restriction = 4;
        item.restrictionState = 0;
        require(ItemIconClient.drawItemIcon(g, item, 7, 11, false), "selected item");
        require(g.counts == 1 && g.masks == 1
                && g.maskColor == 0x90FF0000, "amount false and native mask");

        // maxStack 1 and restrictionState 1 must add neither count text nor a mask, so both totals
        // stay at 1.
        item.maxStack = 1;
        item.restrictionState = 1;
        ItemIconClient.drawItemIcon(g, item, 7, 11, true);
        require(g.counts == 1 && g.masks == 1,
                "single item / available mask");

        // Removing the image and listing its name in MISSING makes the lookup fail. drawItemIcon
        // must return false and leave draws unchanged, leaving the caller to draw.
        images.remove(resource);
        Field missingField = ItemIconClient.class.getDeclaredField("MISSING");
        missingField.setAccessible(true);
        ((Set) missingField.get(null)).add(resource);
        int beforeFallback = g.draws;
        require(!ItemIconClient.drawItemIcon(g, item, 7, 11, true)
                && g.draws == beforeFallback, "missing resource returns to native renderer");
        require(!ItemIconClient.drawItemIcon(g, new Object(), 7, 11, true),
                "non item fallback");

        // The pack path can be passed as the first argument; when no file is there, the decode
        // check is skipped rather than failed.
        File pack = new File(args.length > 0 ? args[0]
                : "ESSamp/wwwroot/pak/itemicons.zip");
        if (pack.isFile()) {
            verifyNativePack(pack);
        }
        System.out.println("ItemIconClientTest OK: " + routes
                + " routes, real hook, stack count, mask and fallback");
    }

    /**
     * Each zip entry is read fully into memory and must hold a 4-byte length, a type byte of 2,
     * then an RLE image that uses up exactly the remaining bytes. For example, a 500-byte entry
     * must start with the int 496.
     */
    private static void verifyNativePack(File pack) throws Exception {
        ZipFile zip = new ZipFile(pack);
        int decoded = 0;
        try {
            Enumeration entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                InputStream in = zip.getInputStream(entry);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                try {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                } finally {
                    in.close();
                }
                byte[] data = out.toByteArray();
                PacketBuffer packet = new PacketBuffer(data);
                // The length prefix counts everything after itself, hence data.length - 4.
                require(packet.readInt() == data.length - 4, "IMG payload length");
                require(packet.readByte() == 2, "native type 2");
                RleImage image = new RleImage();
                image.read(packet);
                // remaining() == 0 shows the decoder consumed the whole payload with no trailing
                // bytes, and every icon must be 24 by 24.
                require(image.getWidth() == 24 && image.getHeight() == 24
                        && packet.remaining() == 0,
                        "real native decoder: " + entry.getName());
                decoded++;
            }
        } finally {
            zip.close();
        }
        // Like the route count, a floor that catches an incomplete pack.
        require(decoded > 200, "complete native artwork pack");
        System.out.println("Decoded " + decoded + " real native IMG sprites");
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /** Stand-in for the native graphics object; method names match the native ones. */
    public static final class Graphics {
        /**
         * Running totals across every call in main, plus the arguments of the most recent call of
         * each kind.
         */
        int draws;
        int counts;
        int masks;
        int x;
        int y;
        int width;
        int height;
        int color;
        int maskColor;
        String text;

        /**
         * Records where and how large the sprite was drawn; a nonzero source offset fails at once,
         * so the icon must be drawn from its top-left corner.
         */
        public void drawSpriteRegion(Sprite image, int x, int y, int sx, int sy,
                int w, int h) {
            draws++;
            this.x = x;
            this.y = y;
            width = w;
            height = h;
            require(sx == 0 && sy == 0, "source origin");
        }

        /**
         * The count text is expected at the icon origin 7,11 used by every draw in main.
         */
        public void drawString(String text, int x, int y, int color) {
            counts++;
            this.text = text;
            this.color = color;
            require(x == 7 && y == 11, "count origin");
        }

        /**
         * The mask must cover exactly the 24 by 24 icon cell at 7,11.
         */
        public void shadeRect(int x, int y, int w, int h, int color) {
            masks++;
            maskColor = color;
            require(x == 7 && y == 11 && w == 24 && h == 24, "mask rectangle");
        }
    }
}
