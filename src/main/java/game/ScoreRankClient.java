/*
 * Adds three score rankings (pets, equipment, combat power), as rank types 12 to 14, to a rank
 * panel. menu extends the menu with the three entries and headTitle maps a type to its title.
 * populate peeks at the type of a received payload. For types 12 to 14 it parses the payload with
 * read, widens the panel from 350 to 480, swaps the header children for column labels and fills
 * rows with whisper buttons. For any other type it calls restore to undo that layout.
 */
package game;

import app.ui.panel.ClientStrings;

import app.util.PacketBuffer;
import app.ui.TextLabel;
import app.ui.Widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

public final class ScoreRankClient {
    public static final String MARKER = "ANYING_NATIVE_SCORE_RANK_CLIENT_V1";
    public static final String[] TITLES = {"宠物榜", "装备榜", "战力榜"};
    /**
     * Keyed weakly by panel; stores the header's original children so restore can put them back.
     */
    private static final Map HEADERS = new WeakHashMap();

    private ScoreRankClient() {}

    /**
     * Appends three entries after the originals: "top:12" to "top:14" when top is set, otherwise
     * the three titles.
     */
    public static String[] menu(String[] original, boolean top) {
        String[] menu = new String[original.length + 3];
        System.arraycopy(original, 0, menu, 0, original.length);
        for (int i = 0; i < 3; i++) {
            menu[original.length + i] = top ? "top:" + (12 + i) : TITLES[i];
        }
        return menu;
    }

    /**
     * Types 1 to 11 index ClientStrings.strings with an offset of one, so type 3 reads strings[2];
     * any other type gives an empty string.
     */
    public static String headTitle(int type) {
        if (type >= 12 && type <= 14) {
            return TITLES[type - 12];
        }
        if (type >= 1 && type <= 11) {
            return ClientStrings.strings[type - 1];
        }
        return "";
    }

    private static long number(PacketBuffer packet) {
        return ((long) packet.readInt() << 32) | (packet.readInt() & 0xFFFFFFFFL);
    }

    /**
     * Layout: short type, short count, long updated time, then per row an owner string, a label
     * string, a short level and a long score. It throws on an unknown type, more than 20 rows, a
     * negative score or trailing bytes.
     */
    public static Data read(PacketBuffer packet) {
        Data data = new Data();
        data.type = packet.readShort();
        int count = packet.readShort();
        if (data.type < 12 || data.type > 14 || count > 20) {
            throw new IllegalArgumentException("Invalid native score rank");
        }
        data.updated = number(packet);
        data.rows = new Row[count];
        for (int i = 0; i < count; i++) {
            Row row = new Row();
            row.owner = packet.readString();
            row.label = packet.readString();
            row.level = packet.readShort();
            row.score = number(packet);
            if (row.score < 0) {
                throw new IllegalArgumentException("Negative rank score");
            }
            data.rows[i] = row;
        }
        if (packet.remaining() != 0) {
            throw new IllegalArgumentException("Incomplete rank payload");
        }
        return data;
    }

    public static boolean populate(Object panel, Object body) {
        PacketBuffer packet = (PacketBuffer) body;
        // peek at the rank type without consuming it
        int mark = packet.position();
        int type = packet.readShort();
        packet.setPosition(mark);
        // Returning false leaves other types for the caller to handle after the layout is
        // restored.
        if (type < 12 || type > 14) {
            restore(panel);
            return false;
        }
        try {
            Data data = read(packet);
            Container shell = (Container) panel;
            shell.setSize(480, 300);
            Object header = field(panel, "e");
            Object bodyPanel = field(panel, "f");
            Container headerContainer = (Container) header;
            // Saved only on the first populate, so later calls do not overwrite the originals with
            // the replaced labels.
            if (!HEADERS.containsKey(panel)) {
                HEADERS.put(panel, headerContainer.getComponents());
            }
            headerContainer.removeAll();
            headerContainer.setBounds(4, 30, 472, 20);
            ((Component) bodyPanel).setBounds(4, 50, 472, 220);
            Component[] shellChildren = shell.getComponents();
            // Other 15-wide children go to x 457 (480 - 15 - 8), matching the 327 (350 - 15 - 8)
            // that restore uses.
            for (Component child : shellChildren) {
                if (child != header && child != bodyPanel && child.getWidth() == 15) {
                    child.setLocation(457, 7);
                }
            }
            // The player ranking has four columns; the pet and equipment rankings add an owner
            // column after the item name.
            boolean players = type == 14;
            String[] names = players
                    ? new String[] {"排名", "玩家名", "评分", "密语"}
                    : new String[] {"排名", type == 12 ? "宠物" : "装备", "主人", "评分", "密语"};
            int[] x = players ? new int[] {4, 28, 278, 414}
                    : new int[] {4, 28, 166, 278, 414};
            int[] width = players ? new int[] {24, 250, 130, 44}
                    : new int[] {24, 138, 112, 130, 44};
            for (int i = 0; i < names.length; i++) {
                headerContainer.add(label(names[i], x[i], 4, width[i], 0xFFF7F404));
            }
            invoke(bodyPanel, "b", new Class[0], new Object[0]);
            for (int i = 0; i < data.rows.length; i++) {
                Row row = data.rows[i];
                Widget entry = new Widget();
                entry.setSize(460, 28);
                entry.add(label(String.valueOf(i + 1), 4, 8, 24, 0xFFFFFFFF));
                // Text is fitted 6 pixels narrower than its column.
                entry.add(label(fit(row.label, players ? 244 : 132), 28, 8,
                        players ? 250 : 138, 0xFFFFFFFF));
                if (!players) {
                    entry.add(label(fit(row.owner, 106), 166, 8, 112, 0xFFFFFFFF));
                }
                entry.add(label(String.valueOf(row.score), 278, 8, 130, 0xFFFFFFFF));
                // The whisper button is built by reflection with the panel as its listener and
                // "whisper:" plus the owner as its action string.
                Object whisper = Class.forName("app.ui.panel.ActionButton").getMethod("create",
                        new Class[] {int.class, String.class, String.class,
                                ActionListener.class, int.class, int.class, int.class, int.class})
                        .invoke(null, new Object[] {new Integer(1), "密语", "whisper:" + row.owner,
                                panel, new Integer(414), new Integer(2), new Integer(44),
                                new Integer(24)});
                entry.add((Component) whisper);
                invoke(bodyPanel, "a", new Class[] {Widget.class, int.class, int.class, int.class},
                        new Object[] {entry, new Integer(0), new Integer(0), new Integer(0)});
            }
            set(panel, "d", TITLES[type - 12]);
            shell.setVisible(true);
            ((Widget) shell).bringToFront();
            shell.repaint();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns true even when parsing failed, because the type was in range and the payload
        // counts as handled.
        return true;
    }

    private static Component label(String value, int x, int y, int width, int color) {
        Widget label = new Widget();
        label.setAlignment(8);
        label.setIcon(new TextLabel(value, color));
        label.setBounds(x, y, width, 12);
        return label;
    }

    // cut characters off the end until the text fits the width
    private static String fit(String value, int width) {
        // An empty string ends the loop, so a label narrower than one character becomes empty.
        while (value.length() > 0 && TextLabel.measureText(value) > width) {
            value = value.substring(0, value.length() - 1);
        }
        return value;
    }

    /**
     * Unlike the field lookup in ScoreClient, only the object's own class is searched, not its
     * superclasses.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static void set(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    private static Object invoke(Object target, String name, Class[] types, Object[] args)
            throws Exception {
        Method method = target.getClass().getMethod(name, types);
        method.setAccessible(true);
        return method.invoke(target, args);
    }

    // puts the panel back to its original layout and header
    private static void restore(Object panel) {
        try {
            Container shell = (Container) panel;
            // A panel that is not 480 wide was never widened, so there is nothing to undo.
            if (shell.getWidth() != 480) {
                return;
            }
            shell.setSize(350, 300);
            Container header = (Container) field(panel, "e");
            header.removeAll();
            // Removing the saved children lets the next populate save the header again.
            Component[] original = (Component[]) HEADERS.remove(panel);
            if (original != null) {
                for (Component component : original) {
                    header.add(component);
                }
            }
            header.setBounds(4, 30, 342, 20);
            ((Component) field(panel, "f")).setBounds(4, 50, 342, 220);
            for (Component component : shell.getComponents()) {
                if (component.getWidth() == 15) {
                    component.setLocation(327, 7);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final class Data {
        public int type;
        public long updated;
        public Row[] rows;
    }

    public static final class Row {
        public String owner;
        public String label;
        public int level;
        public long score;
    }
}
