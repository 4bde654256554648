/*
 * Finds the mail button among a root container's direct children by its exact bounds and keeps it,
 * per root, in a weak map. install registers that button once and asks MailClient for the mail
 * list. handle reacts to the "mail" action command by toggling the MailPanel of the object held in
 * the root's "root" field, then clears the button's highlight. updateUnread rewrites the label of
 * every registered button whose root holds the given object. Each of these paths reads private
 * fields through the shared reflective field helper.
 */
package game;

import app.ui.panel.ActionButton;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public final class MailNavigation {
    public static final String MARKER = "ANYING_MAIL_UNREAD_RELEASED_BUTTON_V3";
    /**
     * Keys are root containers and values are their ActionButton; install checks the key first, so
     * each root is registered at most once.
     */
    private static final Map BUTTONS = new WeakHashMap();

    private MailNavigation() {
    }

    public static void install(Object root) {
        // Roots that are not containers, or are already registered, return at once, so calling
        // install again is a no-op.
        if (!(root instanceof Container) || BUTTONS.containsKey(root)) {
            return;
        }
        ActionButton button = nativeMailButton((Container) root);
        if (button == null) {
            return;
        }
        button.setHighlighted(false);
        BUTTONS.put(root, button);
        // The list request is best effort: any failure reading "root" or sending the request is
        // swallowed, so the button stays registered even when no unread count ever arrives.
        try {
            Object game = field(root, "root");
            if (game != null) {
                MailClient.requestList(game);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Only direct children are scanned, and the first ActionButton whose bounds match wins; null
     * means nothing is registered.
     */
    private static ActionButton nativeMailButton(Container root) {
        Component[] children = root.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof ActionButton
                    && nativeMailBounds(children[i].getX(), children[i].getY(), children[i].getWidth(), children[i].getHeight())) {
                return (ActionButton) children[i];
            }
        }
        return null;
    }

    /**
     * All four values must match exactly, so a button moved or resized by a single pixel is not
     * recognised.
     */
    public static boolean nativeMailBounds(int x, int y, int width, int height) {
        return x == 509 && y == 40
                && width == 58
                && height == 24;
    }

    /**
     * Any "mail" event returns true, even when toggling throws, so the caller treats it as
     * consumed. Null events and other commands return false.
     */
    public static boolean handle(ActionEvent event, Object root) {
        if (event == null || !"mail".equals(event.getActionCommand())) {
            return false;
        }
        try {
            MailPanel.toggle(field(root, "root"));
        } catch (Throwable ex) {
            ex.printStackTrace();
        } finally {
            // Runs in finally, so the highlight is cleared whether or not the toggle call threw.
            release(root);
        }
        return true;
    }

    /**
     * A game may own several roots, so every registered button whose root's "root" is the same object
     * gets the label. For example, unread 3 shows "邮件(3)" and unread 0 shows "邮件". A failing entry
     * is skipped and the rest are still updated.
     */
    public static void updateUnread(Object game, int unread) {
        Iterator iterator = BUTTONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry itemEntry = (Map.Entry) iterator.next();
            try {
                if (field(itemEntry.getKey(), "root") != game) {
                    continue;
                }
                ActionButton button = (ActionButton) itemEntry.getValue();
                button.setText(unread > 0 ? "邮件(" + unread + ")" : "邮件");
                button.setHighlighted(false);
                button.repaint();
            } catch (Throwable ignored) {
            }
        }
    }

    private static void release(Object root) {
        try {
            ActionButton button = (ActionButton) BUTTONS.get(root);
            if (button != null) {
                button.setHighlighted(false);
                button.repaint();
            }
        } catch (Throwable ignored) {
        }
    }

    public static void releaseForTest(Object root) {
        release(root);
    }

    /**
     * Walks from the runtime class up through its superclasses, so the first declared field with
     * that name wins. A field missing at every level ends in NoSuchFieldException, and a null
     * object fails on getClass; every caller here catches Throwable.
     */
    private static Object field(Object object, String name)
            throws Exception {
        Class type = object.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(name);
    }
}
