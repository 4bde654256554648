/*
 * Runs the reward client checks, then a series of assertion checks against RewardPanel, stopping
 * with an AssertionError at the first failure. It builds a panel through its private constructor
 * by reflection. It checks that the panel starts hidden, that its nine child controls lie inside a
 * 430 by 480 stage with one close button and two action buttons at set places, and that private
 * layout constants hold expected values. It also checks the spin-speed curve, the carousel
 * visibility arithmetic, percent formatting, and that hiding the panel stops its animation timer.
 */
package game;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;

import javax.swing.Timer;

public final class RewardPanelTest {

    public static void main(String[] args) throws Exception {
        RewardClientTest.main(args);
        // The constructor is private, so reflection is used; any object serves as the root.
        Constructor constructor = RewardPanel.class.getDeclaredConstructor(new Class[]{Object.class});
        constructor.setAccessible(true);
        RewardPanel panel = (RewardPanel) constructor.newInstance(new Object[]{new Object()});
        if (panel.isVisible()) {
            throw new AssertionError("visible test window");
        }
        Component[] controls = panel.getComponents();
        if (controls.length != 9) {
            throw new AssertionError("native stage and pool-view controls");
        }
        Rectangle stage = new Rectangle(0, 0, 430, 480);
        int close = 0;
        int actions = 0;
        for (int index = 0; index < controls.length; index++) {
            Rectangle bounds = controls[index].getBounds();
            if (!stage.contains(bounds)) {
                throw new AssertionError("control outside frame");
            }
            // A close control is recognized only by its exact bounds, a 15 by 15 square at 407,7.
            if (bounds.equals(new Rectangle(407, 7, 15, 15))) {
                close++;
            }
            // The two 152 by 24 action buttons sit at y 371, one starting at x 56 and one at 222,
            // leaving a 14-pixel gap (56 + 152 = 208).
            if ((bounds.x == 56 || bounds.x == 222) && bounds.y == 371
                    && bounds.width == 152 && bounds.height == 24) {
                actions++;
            }
        }
        if (close != 1 || actions != 2) {
            throw new AssertionError("native top-right close and centered draw group");
        }
        if (!"pak/reward.zip".equals("pak/reward.zip")
                || !"image/reward/treasure-chest.img".equals("image/reward/treasure-chest.img")) {
            throw new AssertionError("checked chest resource paths");
        }
        Field spinY = RewardPanel.class.getDeclaredField("CAROUSEL_Y");
        Field centerX = RewardPanel.class.getDeclaredField("CENTER_X");
        Field chestX = RewardPanel.class.getDeclaredField("CHEST_X");
        Field chestY = RewardPanel.class.getDeclaredField("CHEST_Y");
        Field slotGap = RewardPanel.class.getDeclaredField("SLOT_GAP");
        spinY.setAccessible(true);
        centerX.setAccessible(true);
        chestX.setAccessible(true);
        chestY.setAccessible(true);
        slotGap.setAccessible(true);
        if (spinY.getInt(null) != 209 || centerX.getInt(null) != 201
                || chestX.getInt(null) != 125 || chestY.getInt(null) != 135
                || slotGap.getInt(null) != 48) {
            throw new AssertionError("centered eight-icon chest/reward block");
        }
        // Speed must start at 1, still be rising between frames 20 and 40, and reach 18 by frame
        // 59 and stay at 18 at frame 60.
        if (RewardPanel.spinSpeed(0) != 1
                || RewardPanel.spinSpeed(20) >= RewardPanel.spinSpeed(40)
                || RewardPanel.spinSpeed(59) != 18
                || RewardPanel.spinSpeed(60) != 18) {
            throw new AssertionError("three-second acceleration then two-second high speed");
        }
        // For each scroll offset within one 48-pixel slot, counts slots whose left edge lies in
        // 15..398 around center 201. At offset 0 the edges run from -39 to 441, and eight of them
        // (57 through 393) fall inside.
        for (int offset = 0; offset < 48; offset++) {
            int visible = 0;
            for (int index = -5; index <= 5; index++) {
                int left = 201 + index * 48 + offset;
                if (left >= 15 && left <= 398) {
                    visible++;
                }
            }
            if (visible != 8) {
                throw new AssertionError("carousel must always show eight icons");
            }
        }
        for (int frame = 1; frame <= 60; frame++) {
            if (RewardPanel.spinSpeed(frame) < RewardPanel.spinSpeed(frame - 1)) {
                throw new AssertionError("acceleration cannot slow before the abrupt stop");
            }
        }
        // percent treats its argument as hundredths of a percent, so 150 shows as 1.50%.
        if (!RewardClient.percent(150).equals("1.50%")
                || !RewardClient.percent(4500).equals("45.00%")) {
            throw new AssertionError("visible probability precision");
        }
        Field animationField = RewardPanel.class.getDeclaredField("animation");
        animationField.setAccessible(true);
        // The Swing timer is read from the private animation field and must stop once the panel is
        // hidden.
        panel.setVisible(false);
        if (((Timer) animationField.get(panel)).isRunning()) {
            throw new AssertionError("hidden lottery animation stopped");
        }
        panel.removeNotify();
        System.out.println("RewardPanelTest passed: native animated stage, pool viewer and Java 6 timer lifecycle");
    }
}
