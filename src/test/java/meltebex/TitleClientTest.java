/*
 * Checks title support in the client: the goods factory, slot geometry constants, decoding of an
 * appearance packet into separate aura and title looks, the gem tooltip guard, and where a title
 * sprite is drawn in the world. Private static constants and maps of AuraClient are read and
 * filled through reflection. Fake renderer and graphics classes record the draw call's arguments.
 * The same player object keys every map, so each draw case only changes the title look and its map
 * entries before drawing again.
 */
package meltebex;

import app.equipment.Item;

import app.util.PacketBuffer;

import game.AuraClient;
import game.GemClient;
import game.TitleItem;
import game.WingClient;

import java.lang.reflect.Field;
import java.util.Map;

public final class TitleClientTest {
    public static void main(String[] args) throws Exception {
        Item title = Item.create(12);
        require(title instanceof TitleItem, "client goods type 12 factory");
        // The title slot shares the aura slot's x and sits 34 pixels below it.
        require(integer("TITLE_SLOT_X") == integer("SLOT_X"),
                "title sits below aura");
        require(integer("TITLE_SLOT_Y") == integer("SLOT_Y") + 34,
                "title slot vertical gap");
        require(integer("DEFAULT_TITLE_WIDTH") == 100
                        && integer("DEFAULT_TITLE_HEIGHT") == 32,
                "native title geometry");
        PlayerData player = new PlayerData();
        Map looks = mapping("LOOKS");
        Map titleLooks = mapping("TITLE_LOOKS");
        // Both look maps are keyed by the player object and reset to 0 first, so the values read
        // after handle can only come from the packet.
        looks.put(player, Integer.valueOf(0));
        titleLooks.put(player, Integer.valueOf(0));
        PacketBuffer appearance = new PacketBuffer();
        // The leading int 7 equals the fake player's id, followed by bytes 0, 3 and 1; the checks
        // below expect 3 as the aura look and 1 as the title look.
        appearance.writeInt(7);
        appearance.writeByte(0);
        appearance.writeByte(3);
        appearance.writeByte(1);
        WingClient.handle(null, 1909, input(appearance));
        require(((Integer)looks.get(player)).intValue() == 3,
                "appearance keeps aura look");
        require(((Integer)titleLooks.get(player)).intValue() == 1,
                "appearance carries independent title look");
        TitleItem item = (TitleItem)title;
        // A title item carrying id 2000000300 must not get a gem tooltip, so the probe's buffer
        // has to stay empty.
        item.id = 2000000300;
        TooltipProbe tooltip = new TooltipProbe();
        GemClient.appendTooltip(tooltip, item);
        require(tooltip.lines.length() == 0,
                "title id collision must not append gem tooltip");
        Object validImage = new Object();
        looks.put(player, Integer.valueOf(0));
        titleLooks.put(player, Integer.valueOf(1));
        mapping("TITLE_RESOURCES").put(Integer.valueOf(1), validImage);
        // The checks below treat the first three entries as frame width 100, height 32 and 14
        // frames, so sourceX must be a multiple of 100 below 1400.
        mapping("TITLE_GEOMETRIES").put(Integer.valueOf(1),
                new int[]{100, 32, 14, 120, 32});
        FakeGraphics graphics = new FakeGraphics();
        AuraClient.drawWorldFront(new FakeRenderer(player), graphics);
        require(graphics.draws == 1 && graphics.image == validImage,
                "equipped title renders above living character");
        // x 250 is the renderer's posX 300 less half the width 100; the expected y 206 plus the
        // last geometry entry 32 gives 238.
        require(graphics.x == 250 && graphics.y == 206
                        && graphics.sourceX >= 0 && graphics.sourceX < 1400
                        && graphics.sourceX % 100 == 0,
                "title uses 14-frame 100x32 geometry immediately above player name");
        Object variableImage = new Object();
        titleLooks.put(player, Integer.valueOf(9));
        mapping("TITLE_RESOURCES").put(Integer.valueOf(9), variableImage);
        // Twelve frames of 200x100, so sourceX must be a multiple of 200 below 2400; a zero draw
        // offset is registered for this look.
        mapping("TITLE_GEOMETRIES").put(Integer.valueOf(9),
                new int[]{200, 100, 12, 120, 93});
        mapping("TITLE_DRAW_OFFSETS").put(Integer.valueOf(9),
                new int[]{0, 0});
        FakeGraphics variableGraphics = new FakeGraphics();
        AuraClient.drawWorldFront(new FakeRenderer(player), variableGraphics);
        require(variableGraphics.draws == 1
                        && variableGraphics.image == variableImage,
                "variable-size title renders");
        // x 200 is 300 less half of 200, and y 145 plus the last entry 93 again gives 238, the
        // same bottom edge as the 100x32 title.
        require(variableGraphics.x == 200 && variableGraphics.y == 145
                        && variableGraphics.sourceX >= 0
                        && variableGraphics.sourceX < 2400
                        && variableGraphics.sourceX % 200 == 0
                        && variableGraphics.width == 200
                        && variableGraphics.height == 100,
                "variable title geometry keeps visible bottom above player name");
        // Offset 7, -4 must move both coordinates by exactly that amount, from 200,145 to 207,141.
        mapping("TITLE_DRAW_OFFSETS").put(Integer.valueOf(9),
                new int[]{7, -4});
        FakeGraphics offsetGraphics = new FakeGraphics();
        AuraClient.drawWorldFront(new FakeRenderer(player), offsetGraphics);
        require(offsetGraphics.x == 207 && offsetGraphics.y == 141,
                "per-title runtime offset moves the whole visible title");
        System.out.println("title client test passed");
    }

    private static int integer(String name) throws Exception {
        Field field = AuraClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(null);
    }

    @SuppressWarnings("unchecked")
    private static Map mapping(String name) throws Exception {
        Field field = AuraClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return (Map)field.get(null);
    }

    /**
     * Copies only length() bytes, because the backing array returned by data() may be longer
     * than the written data.
     */
    private static PacketBuffer input(PacketBuffer written) {
        byte[] bytes = new byte[written.length()];
        System.arraycopy(written.data(), 0, bytes, 0, bytes.length);
        return new PacketBuffer(bytes);
    }

    /**
     * Minimal player record; id 7 matches the first int of the appearance packet, and the instance
     * is the key in each look map.
     */
    public static final class PlayerData {
        public int id = 7;
        public int hp = 100;
    }

    /**
     * Renderer stub exposing only getInfo; the expected x values equal its posX 300 minus half the
     * frame width.
     */
    public static final class FakeRenderer {
        private final PlayerData data;
        private int posX = 300;
        private int posY = 300;

        FakeRenderer(PlayerData data) {
            this.data = data;
        }

        public PlayerData getInfo() {
            return data;
        }
    }

    /**
     * Graphics stub that counts drawSpriteClipped calls and keeps the last call's image, position,
     * sourceX and size; sourceY, bgColor and anchor are not kept.
     */
    public static final class FakeGraphics {
        private int draws;
        private Object image;
        private int x;
        private int y;
        private int sourceX;
        private int width;
        private int height;

        public void drawSpriteClipped(Object image,
                              int x,
                              int y,
                              int sourceX,
                              int sourceY,
                              int width,
                              int height,
                              int bgColor,
                              int anchor) {
            draws++;
            this.image = image;
            this.x = x;
            this.y = y;
            this.sourceX = sourceX;
            this.width = width;
            this.height = height;
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * The private addLine is called by GemClient through reflection; an empty lines buffer
     * means nothing was appended.
     */
    public static final class TooltipProbe {
        public final StringBuffer lines = new StringBuffer();

        @SuppressWarnings("unused")
        private void addLine(String text, int color) {
            lines.append(text).append('\n');
        }
    }
}
