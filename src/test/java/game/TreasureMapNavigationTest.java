/*
 * Runs self-checks on TreasureMapNavigation from main. It throws AssertionError at the first
 * failed require and prints a pass line at the end. Stub classes mirror the names the navigator
 * looks up by reflection, so no real inventory panel is needed. The mouse checks reuse one Root,
 * whose player position is changed midway.
 */
package game;

import java.awt.Canvas;
import java.awt.event.MouseEvent;

/** 藏宝图寻路自测：坐标解码、目标地图映射以及鼠标事件的拦截结果。 */
public final class TreasureMapNavigationTest {
    /**
     * Stands in for the player, with public cellX and cellY for publicInt. It shadows
     * app.equipment.Hero, which is why the map item uses the full name.
     */
    public static final class Hero { public int cellX, cellY; }
    public static final class Controller {
        /**
         * A private field, so only the superclass-walking privateInt can read it.
         */
        private int mapId;
        int targetX = -1, targetY = -1;
        Controller(int map) { mapId = map; }
        public void moveTowardCell(int x, int y) { targetX = x; targetY = y; }
    }
    public static final class Messages {
        String text = "";
        public void showLine(String value) { text = value; }
    }
    public static final class Root {
        final Hero hero = new Hero();
        final Controller controller;
        final Messages messages = new Messages();
        Root(int map) { controller = new Controller(map); }
        public Hero getPlayer() { return hero; }
        public Controller getScene() { return controller; }
        public Messages getMessages() { return messages; }
    }
    public static final class Depot { public final Object[] items = new Object[96]; }
    public static final class Panel {
        private final Root root;
        private final Depot equipment = new Depot();
        private final int[][] cells = new int[96][2];
        /**
         * Only slot 0 holds the item, at (4,202), so a click at (5,203) lands inside its 24x24
         * cell.
         */
        Panel(Root root, Object item) { this.root = root; equipment.items[0] = item; cells[0][0] = 4; cells[0][1] = 202; }
    }

    private static void require(boolean value, String message) {
        if (!value) throw new AssertionError(message);
    }
    private static MouseEvent event(int id) {
        // Modifiers 4 equals BUTTON3_MASK and the button is BUTTON3, so both right-button checks
        // pass.
        return new MouseEvent(new Canvas(), id, 1000L, 4, 5, 203, 1,
                false, MouseEvent.BUTTON3);
    }

    public static void main(String[] args) {
        // Gives 26026034: scene 26, y 26, x 34, and scene 26 maps to map 59.
        int encoded = 26 * 1000000 + 26 * 1000 + 34;
        require(TreasureMapNavigation.scene(encoded) == 26
                && TreasureMapNavigation.decodeX(encoded) == 34
                && TreasureMapNavigation.decodeY(encoded) == 26,
                "native coordinate decode");
        require(TreasureMapNavigation.mapForScene(11) == 3
                && TreasureMapNavigation.mapForScene(16) == 126
                && TreasureMapNavigation.mapForScene(21) == 136
                && TreasureMapNavigation.mapForScene(26) == 59,
                "four native treasure destinations");

        app.equipment.Hero map;
        map = new app.equipment.Hero();
        map.subType = 19;
        map.data = encoded;
        // The controller is already on map 59, so the press should start pathing to (34,26) with
        // no message.
        Root root = new Root(59);
        Panel panel = new Panel(root, map);
        require(TreasureMapNavigation.handleInventoryMouse(panel, event(MouseEvent.MOUSE_PRESSED)),
                "same-map treasure right click intercepted");
        require(root.controller.targetX == 34 && root.controller.targetY == 26
                && root.messages.text.length() == 0, "native path starts without a popup");
        require(TreasureMapNavigation.handleInventoryMouse(panel, event(MouseEvent.MOUSE_RELEASED)),
                "release cannot fall through and consume early");
        // Putting the player on the target cell makes the press fall back to native handling.
        root.hero.cellX = 34; root.hero.cellY = 26;
        require(!TreasureMapNavigation.handleInventoryMouse(panel, event(MouseEvent.MOUSE_PRESSED)),
                "at exact coordinate native digging proceeds");

        // On map 3 the press is consumed, nothing moves, and the message names the destination for
        // scene 26.
        Root otherMap = new Root(3);
        require(TreasureMapNavigation.handleInventoryMouse(new Panel(otherMap, map),
                event(MouseEvent.MOUSE_PRESSED)), "wrong map intercepted");
        require(otherMap.controller.targetX == -1
                && otherMap.messages.text.indexOf("星亚地道一层") >= 0,
                "wrong map only tells the native target map");

        app.equipment.Hero other = new app.equipment.Hero();
        // Subtype 7 isn't 19, so the navigator returns false before any lookup beyond the item.
        other.subType = 7;
        require(!TreasureMapNavigation.handleInventoryMouse(new Panel(root, other),
                event(MouseEvent.MOUSE_PRESSED)), "other special items remain native");
        System.out.println("TREASURE_MAP_NAVIGATION_PASS");
    }
}
