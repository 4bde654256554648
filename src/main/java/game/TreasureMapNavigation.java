/*
 * Turns a right-button press on a treasure map in the inventory into native pathfinding toward the
 * cell encoded in the item's data. The handler finds the clicked item, decodes scene and cell, and
 * maps the scene to a map id through parallel tables. It then starts moveTowardCell, shows a
 * message, or returns false so the inventory's own handling runs.
 */
package game;

import app.equipment.Hero;

import java.awt.event.MouseEvent;
import java.lang.reflect.Field;

/**
 * 在背包中拦截藏宝图的右键，按编码中的目标场景和坐标启动原生寻路；释放事件同样被拦截，避免提前触发挖宝。
 */
public final class TreasureMapNavigation {
    public static final String MARKER = "ANYING_TREASURE_MAP_NATIVE_PATH_V1";
    /**
     * SCENES, MAPS and NAMES are parallel: index i of each describes one destination, so all three
     * must keep the same length and order.
     */
    private static final int[] SCENES = { 11, 16, 21, 26 };
    private static final int[] MAPS = { 3, 126, 136, 59 };
    private static final String[] NAMES = {
        "鲁亚里沙漠", "米恩岛", "贝诺尼地道二层", "星亚地道一层"
    };

    private TreasureMapNavigation() {
    }

    /** 返回true表示该事件已完全处理或拦截；false表示交给原生逻辑（非藏宝图、编码无效或已在目标点）。 */
    public static boolean handleInventoryMouse(Object inventoryPanel, MouseEvent event) {
        int id = event.getID();
        boolean rightButton = event.getButton() == MouseEvent.BUTTON3
                || (event.getModifiers() & MouseEvent.BUTTON3_MASK) != 0;
        // 501 and 502 are the AWT pressed and released ids; any other event or button passes
        // straight through.
        if ((id != 501 && id != 502) || !rightButton) return false;
        boolean intercepted = false;
        try {
            Object item = itemAt(inventoryPanel, event.getX(), event.getY());
            if (!(item instanceof Hero) || ((Hero) item).subType != 19) return false;
            // From here on the click is on a subtype-19 item, so a reflection failure is printed
            // and the event still counts as handled.
            intercepted = true;
            Hero map = (Hero) item;
            if (map.data < 1000000) return false;
            // The release is consumed with no action, so only the press acts and native release
            // handling doesn't run for a valid map.
            if (id == MouseEvent.MOUSE_RELEASED) return true;
            int scene = scene(map.data);
            int x = decodeX(map.data);
            int y = decodeY(map.data);
            int target = mapForScene(scene);
            Object root = field(inventoryPanel, "root");
            if (target < 0) {
                show(root, "这张藏宝图的目标地图暂不支持自动寻路。", -65536);
                return true;
            }
            Object hero = call(root, "getPlayer");
            // Standing on the exact cell returns false, so the native item action takes over.
            if (publicInt(hero, "cellX") == x && publicInt(hero, "cellY") == y) return false;
            Object sceneController = call(root, "getScene");
            if (privateInt(sceneController, "mapId") != target) {
                show(root, "请先前往" + nameForScene(scene) + "，再右键藏宝图自动寻路。", -256);
                return true;
            }
            sceneController.getClass().getMethod("moveTowardCell", new Class[] {
                Integer.TYPE, Integer.TYPE
            }).invoke(sceneController, new Object[] {
                new Integer(x), new Integer(y)
            });
            return true;
        } catch (Throwable ignored) {
            if (intercepted) ignored.printStackTrace();
            return intercepted;
        }
    }

    /**
     * data holds scene * 1000000 + y * 1000 + x, so 26026034 decodes to scene 26, y 26, x 34. x
     * and y each fit only 0..999.
     */
    static int scene(int encoded) {
        return encoded / 1000000;
    }

    static int decodeX(int encoded) {
        return encoded % 1000;
    }

    static int decodeY(int encoded) {
        return (encoded / 1000) % 1000;
    }

    static int mapForScene(int scene) {
        for (int i = 0; i < SCENES.length; i++) if (SCENES[i] == scene) return MAPS[i];
        return -1;
    }

    static String nameForScene(int scene) {
        for (int i = 0; i < SCENES.length; i++) if (SCENES[i] == scene) return NAMES[i];
        return "藏宝图标注的目标地图";
    }

    private static Object itemAt(Object panel, int mouseX, int mouseY) throws Exception {
        Object[] items = (Object[]) field(field(panel, "equipment"), "items");
        int[][] coordinates = (int[][]) field(panel, "cells");
        // Each cell is a 24x24 square whose top-left corner is cells[i]. The first hit wins, and
        // the loop stops at the shorter array. A click at (5,203) hits a cell at (4,202).
        for (int i = 0; i < coordinates.length && i < items.length; i++) {
            if (mouseX >= coordinates[i][0] && mouseX < coordinates[i][0] + 24
                    && mouseY >= coordinates[i][1] && mouseY < coordinates[i][1] + 24) {
                return items[i];
            }
        }
        return null;
    }

    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }

    private static int publicInt(Object target, String name) throws Exception {
        Field field = target.getClass().getField(name);
        return field.getInt(target);
    }

    /**
     * Unlike publicInt, this searches superclasses and can read private fields.
     */
    private static int privateInt(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        return field.getInt(target);
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = findField(target.getClass(), name);
        return field.get(target);
    }

    private static Field findField(Class type, String name) throws Exception {
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Only the message reaches showLine. Failures are swallowed so messaging can't break mouse
     * handling.
     */
    private static void show(Object root, String message, int colour) {
        try {
            Object messages = call(root, "getMessages");
            messages.getClass().getMethod("showLine", new Class[] { String.class })
                    .invoke(messages, new Object[] { message });
        } catch (Throwable ignored) {
        }
    }
}
