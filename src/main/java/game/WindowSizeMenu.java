/*
 * Adds a window-size button to a panel and turns its clicks into a popup of scale choices. install
 * moves any button already at the target spot 25 pixels down and puts the new button there. handle
 * answers the button's command with a popup whose entries carry windowScale commands, then applies
 * the chosen multiplier through GameFrame.
 */
package game;

import app.ui.panel.ActionButton;

import app.ui.Widget;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.WeakHashMap;

/** 在原生面板中插入“窗口尺寸”按钮（原位置的按钮下移），并处理其弹出菜单的选择。 */
public final class WindowSizeMenu {
    public static final String MARKER = "ANYING_NATIVE_WINDOW_SIZE_MENU_V1";
    /**
     * Weak keys let a closed panel be collected; presence means the button is already installed.
     */
    private static final Map INSTALLED = new WeakHashMap();

    private WindowSizeMenu() {
    }

    public static void install(Object panel) {
        if (!(panel instanceof Widget) || INSTALLED.containsKey(panel)) return;
        Container widget = (Widget) panel;
        Component[] children = widget.getComponents();
        // Only a child with exactly this position and size moves, from y 228 to 253, freeing the
        // slot the new button takes.
        for (int i = 0; i < children.length; i++) {
            Component child = children[i];
            if (child.getX() == 65 && child.getY() == 228
                    && child.getWidth() == 74 && child.getHeight() == 19) {
                child.setLocation(child.getX(), 253);
            }
        }
        // The cast fails unless the panel is an ActionListener; its actionPerformed receives both
        // the button command and the popup commands.
        ActionButton button = ActionButton.create(2, buttonLabel(),
                "setWindowSize", (ActionListener) widget, 65, 228, 74, 19);
        widget.add(button);
        INSTALLED.put(panel, button);
    }

    public static boolean handle(ActionEvent event, Object panel) {
        if (event == null || !(panel instanceof Widget)) return false;
        String command = event.getActionCommand();
        if ("setWindowSize".equals(command)) {
            ActionButton button = (ActionButton) event.getSource();
            double[] options = GameFrame.availableWindowMultipliers();
            String[] labels = new String[options.length];
            String[] commands = new String[options.length];
            for (int i = 0; i < options.length; i++) {
                labels[i] = multiplierLabel(options[i]);
                // Double.toString and parseDouble round-trip exactly, so 1.5 becomes
                // windowScale:1.5 and parses back to 1.5, matching the exact comparisons in
                // multiplierLabel.
                commands[i] = "windowScale:" + Double.toString(options[i]);
            }
            ((Widget) panel).showPopupMenu(labels, commands,
                    (ActionListener) panel, button.getX() + button.getWidth(), button.getY());
            return true;
        }
        if (!command.startsWith("windowScale:")) return false;
        double multiplier;
        try {
            multiplier = Double.parseDouble(
                    command.substring("windowScale:".length()));
        } catch (Exception ignored) {
            // An unparsable scale still returns true, so the caller treats the command as consumed
            // even though nothing changes.
            return true;
        }
        // A false result means the screen can't fit the chosen size, so the message is shown
        // instead.
        if (!GameFrame.setWindowMultiplier(multiplier)) {
            showNativeMessage(panel, "当前屏幕无法容纳所选窗口尺寸");
        }
        return true;
    }

    /**
     * Values are matched exactly; any multiplier not listed here is labelled 3倍.
     */
    private static String multiplierLabel(double multiplier) {
        if (multiplier == 1.0D) return "1倍";
        if (multiplier == 1.25D) return "1.25倍";
        if (multiplier == 1.5D) return "1.5倍";
        if (multiplier == 1.75D) return "1.75倍";
        if (multiplier == 2.0D) return "2倍";
        if (multiplier == 2.5D) return "2.5倍";
        return "3倍";
    }

    public static String buttonLabel() {
        return "窗口尺寸";
    }

    private static void showNativeMessage(Object panel, String message) {
        try {
            Object actionArea = field(panel, "controller");
            Object messages = actionArea.getClass().getMethod("getNotifier").invoke(actionArea);
            messages.getClass().getMethod("show", new Class[] {
                String.class, Integer.TYPE
            }).invoke(messages, new Object[] { message, new Integer(-65536) });
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Walks superclasses, so controller may be declared on any ancestor of the panel.
     */
    private static Object field(Object target, String name) throws Exception {
        Class type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
