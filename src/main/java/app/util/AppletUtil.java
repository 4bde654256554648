package app.util;

import java.applet.Applet;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Static helpers shared by the applet and the widgets.
 */
public final class AppletUtil {

    /** Set by Bootstrap; above 1 the root pane renders through impl.gui.SunJvmGraphics. */
    public static int runtimeLevel;
    /** 1 while an input method composes text (key code 229). */
    public static int imeState;
    private static Applet applet;

    private AppletUtil() {
    }

    public static void register(Applet owner) {
        applet = owner;
    }

    public static Applet getApplet() {
        return applet;
    }

    /** Splits on the whole separator; empty pieces are kept. */
    public static String[] split(String text, String separator) {
        ArrayList parts = new ArrayList();
        int start = 0;
        int index;
        // The separator must not be empty, or the search never moves on. "a,,b" split on "," gives
        // a, an empty piece and b; an empty text gives one empty piece.
        while ((index = text.indexOf(separator, start)) >= 0) {
            parts.add(text.substring(start, index));
            start = index + separator.length();
        }
        parts.add(text.substring(start));
        return (String[]) parts.toArray(new String[parts.size()]);
    }

    public static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see it.
            Thread.currentThread().interrupt();
        }
    }

    /** Creates a class by name with its no-argument constructor, or null when that fails. */
    public static Object newInstance(String className) {
        try {
            // A missing class, an inaccessible or missing constructor, or a constructor that
            // throws all give null.
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * All four bounds are read before out is set, so out may be a or b. No overlap gives zero
     * width or height, never negative.
     */
    public static void intersect(Rectangle a, Rectangle b, Rectangle out) {
        int x = Math.max(a.x, b.x);
        int y = Math.max(a.y, b.y);
        int right = Math.min(a.x + a.width, b.x + b.width);
        int bottom = Math.min(a.y + a.height, b.y + b.height);
        out.setBounds(x, y, Math.max(0, right - x), Math.max(0, bottom - y));
    }

    public static String getClipboardText() {
        try {
            return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setClipboardText(String text) {
        try {
            StringSelection selection = new StringSelection(text);
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(selection, selection);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A server time in seconds as "yyyy-MM-dd HH:mm:ss". */
    public static String format(int seconds) {
        // Formatted in the JVM's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(toDate(seconds));
    }

    /** A server time in seconds since 1970. */
    public static Date toDate(int seconds) {
        // 1000L makes the multiply long; in int, anything past about 24.8 days of seconds would
        // overflow. 86400 gives 86,400,000 ms.
        return new Date(seconds * 1000L);
    }
}
