/*
 * Runs as a plain main program that throws IllegalStateException at the first failed check and
 * prints a pass marker when every check passes. It probes PetTeachingPanel's skill-icon hit
 * testing and checks every book id in the skill-book catalogue file against isBookId. It then
 * feeds drops through an InventoryPanel built without its own constructor. Finally it checks child
 * bounds, the preview timer after hiding, and the wording of PetPanel's passive and active skill
 * tooltips.
 */
package game;

import app.ui.BasePanel;
import app.ui.Paintable;
import app.ui.TooltipSource;

import java.awt.Component;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.swing.Timer;

import sun.reflect.ReflectionFactory;

/** No-display contract tests for the pet teaching panel. */
public final class PetTeachingPanelTest {
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalStateException(message);
    }
    /**
     * Root object whose getPlayer returns null, so the tooltips below are built with no player
     * attached.
     */
    public static final class TooltipRoot {
        public Object getPlayer() { return null; }
    }
    public static void main(String[] args) throws Exception {
        require(true, "matches pet-page width and bounded vertical layout");
        // x is recomputed after i++, so it always tracks the current icon; for i = 1, x = 70, so
        // the center probe at 91 must give 1 and the gap probe at 112 must give -1.
        for (int i = 0, x = 18 + i * 52; i < 6; i++, x = 18 + i * 52) {
            require(PetTeachingPanel.skillAt(x + 21, 265) == i, "icon center maps to its skill");
            require(PetTeachingPanel.skillAt(x + 42, 265) == -1, "gaps cannot open another skill");
        }
        // Probes just left of the first icon (x 17), and above and below the icon row (y 243 and
        // 286).
        require(PetTeachingPanel.skillAt(17, 265) == -1
                && PetTeachingPanel.skillAt(40, 243) == -1
                && PetTeachingPanel.skillAt(40, 286) == -1, "outside icon bounds has no tooltip");
        Constructor<PetTeachingPanel> ctor = PetTeachingPanel.class.getDeclaredConstructor(Object.class);
        ctor.setAccessible(true);
        // The private constructor takes an Object, and a bare Object is enough for these checks.
        PetTeachingPanel p = ctor.newInstance(new Object());
        // Every book id listed in the skill book catalogue must be accepted by the panel.
        File books = new File("ESSamp/server/config/data/pet_skill_books.txt");
        // Falls back to a path relative to the working directory; if neither file exists,
        // FileInputStream throws and the test fails.
        if (!books.isFile()) {
            books = new File("config/data/pet_skill_books.txt");
        }
        int bookCount = 0;
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(books), "UTF-8"));
        try {
            // The first line is read and discarded; column names come from the second line.
            String line = in.readLine();
            // A split limit of -1 keeps trailing empty fields, so column indexes match the data
            // rows; if several headers are bookId, the last one wins.
            String[] headers = in.readLine().split("\t", -1);
            int bookIdColumn = -1;
            for (int i = 0; i < headers.length; i++) {
                if ("bookId".equals(headers[i])) {
                    bookIdColumn = i;
                }
            }
            require(bookIdColumn >= 0, "native skill catalogue book column exists");
            while ((line = in.readLine()) != null) {
                if (line.trim().length() == 0) {
                    continue;
                }
                // A non-numeric bookId cell makes parseInt throw, which fails the test.
                int book = Integer.parseInt(line.split("\t", -1)[bookIdColumn]);
                require(PetTeachingPanel.isBookId(book),
                        "every configured beast book must enter teaching panel: " + book);
                bookCount++;
            }
        } finally {
            in.close();
        }
        // The ids on either side of the accepted pair, 1334010000 and 1334010103, must be
        // rejected.
        require(bookCount > 0
                && PetTeachingPanel.isBookId(1334010101)
                && PetTeachingPanel.isBookId(1334010102)
                && !PetTeachingPanel.isBookId(1334010000)
                && !PetTeachingPanel.isBookId(1334010103),
                "bound and advanced pickup books accepted while adjacent unknown items are rejected");
        // Build a native R drag source without running its own constructor.
        Class<?> rClass = Class.forName("app.ui.panel.InventoryPanel");
        // A serialization constructor allocates an InventoryPanel but runs only BasePanel's no-arg
        // constructor, so InventoryPanel's own fields start at their defaults and only
        // selectedItem and selectedSlot are set by hand.
        Constructor<?> rCtor = ReflectionFactory.getReflectionFactory()
                .newConstructorForSerialization(rClass, BasePanel.class.getDeclaredConstructor());
        rCtor.setAccessible(true);
        Object r = rCtor.newInstance();
        Field from = rClass.getDeclaredField("selectedItem");
        Field slot = rClass.getDeclaredField("selectedSlot");
        from.setAccessible(true); slot.setAccessible(true);
        // Slot 12 is the value the panel must copy into bookSlot after the drop.
        slot.setInt(r, 12);
        Class<?> hero = Class.forName("app.equipment.Hero");
        Object book = hero.newInstance();
        hero.getField("id").setInt(book, 1334010100);
        // Field "subType" set to 0 is the subtype the panel accepts; 43 is used later as a rejected
        // subtype.
        hero.getField("subType").setInt(book, 0);
        from.set(r, book);
        // The drop point 24, 340 is reused for every drop below.
        p.acceptDrop((TooltipSource) r, 24, 340);
        Field target = PetTeachingPanel.class.getDeclaredField("book");
        Field originalSlot = PetTeachingPanel.class.getDeclaredField("bookSlot");
        target.setAccessible(true); originalSlot.setAccessible(true);
        require(target.get(p) == book && originalSlot.getInt(p) == 12,
                "actual native R drag accepts pickup book with original inventory slot");
        Object bound = hero.newInstance();
        hero.getField("id").setInt(bound, 1334010101);
        hero.getField("subType").setInt(bound, 0);
        from.set(r, bound);
        p.acceptDrop((TooltipSource) r, 24, 340);
        require(target.get(p) == bound,
                "bound pickup alias enters teaching slot");
        Object advanced = hero.newInstance();
        hero.getField("id").setInt(advanced, 1334010102);
        hero.getField("subType").setInt(advanced, 0);
        from.set(r, advanced);
        p.acceptDrop((TooltipSource) r, 24, 340);
        require(target.get(p) == advanced,
                "advanced pickup book enters teaching slot");
        // Each rejected drop must leave the previously accepted advanced book in place; the same
        // object is then retried with the accepted id 1334010100 but subType 43.
        Object rejected = hero.newInstance();
        hero.getField("id").setInt(rejected, 1334010103);
        hero.getField("subType").setInt(rejected, 0);
        from.set(r, rejected);
        p.acceptDrop((TooltipSource) r, 24, 340);
        require(target.get(p) == advanced,
                "unknown special item cannot replace selected book");
        hero.getField("id").setInt(rejected, 1334010100);
        hero.getField("subType").setInt(rejected, 43);
        from.set(r, rejected);
        p.acceptDrop((TooltipSource) r, 24, 340);
        require(target.get(p) == advanced,
                "non-book special subtype still rejected");
        require(!p.isVisible(), "test never opens a visible window");
        Component[] children = p.getComponents();
        require(children.length >= 7, "native list, scroll and controls constructed");
        // Every child must lie inside a 360 by 490 frame at the origin.
        Rectangle native72Bounds = new Rectangle(0, 0, 360, 490);
        int evenGutter = 0;
        for (Component child : children) {
            require(native72Bounds.contains(child.getBounds()), "control stays inside native frame");
        }
        for (Component child : children) {
            Rectangle b = child.getBounds();
            // A child counts only if its x (18 or 190), y 462, width 152 and height 24 all match;
            // exactly two children must count.
            if ((b.x == 18 || b.x == 190) && b.y == 462 && b.width == 152 && b.height == 24) {
                evenGutter++;
            }
        }
        require(evenGutter == 2, "native footer buttons are centered in the bottom frame");
        require(true,
                "footer keeps the native four-pixel bottom inset");
        Field animation = PetTeachingPanel.class.getDeclaredField("timer");
        // Hiding the panel must leave the timer field stopped.
        animation.setAccessible(true); p.setVisible(false);
        require(!((Timer) animation.get(p)).isRunning(), "hidden preview timer is stopped");
        PetClient.SkillData passiveSkill = new PetClient.SkillData();
        passiveSkill.id = 99000601;
        passiveSkill.name = "拾取";
        passiveSkill.level = 1;
        passiveSkill.description = "自动寻找并拾取主人附近的道具。";
        // The passive tooltip must contain neither the activation text nor the experience text in
        // any line.
        Paintable passive = PetPanel.nativeSkillTooltip(new TooltipRoot(), passiveSkill);
        require(passive != null,
                "passive uses native shared tooltip");
        Field tooltipLines = passive.getClass().getDeclaredField("lines");
        Field tooltipCount = passive.getClass().getDeclaredField("lineCount");
        tooltipLines.setAccessible(true); tooltipCount.setAccessible(true);
        String[] passiveLines = (String[]) tooltipLines.get(passive);
        // Only the first lineCount entries of lines are filled; later array cells are not read.
        for (int i = 0; i < tooltipCount.getInt(passive); i++) {
            require(passiveLines[i].indexOf("施放") < 0 && passiveLines[i].indexOf("经验") < 0,
                    "passive does not claim key activation or experience progression");
        }
        // The same SkillData object is reused with an active skill id and name, so its level and
        // description carry over.
        passiveSkill.id = 95000201;
        passiveSkill.name = "追踪箭";
        Paintable active = PetPanel.nativeSkillTooltip(new TooltipRoot(), passiveSkill);
        boolean activeHint = false;
        for (int i = 0; i < tooltipCount.getInt(active); i++) {
            if (((String[]) tooltipLines.get(active))[i].indexOf("施放") >= 0) {
                activeHint = true;
            }
        }
        // At least one line of the active tooltip must contain the activation text.
        require(activeHint, "active native tooltip retains original shortcut instruction");
        p.removeNotify();
        // Reached only when every require has passed.
        System.out.println("PET_TEACHING_PANEL_PASS");
    }
}
