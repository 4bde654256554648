package app.util;

/**
 * Sets up AppletUtil's runtime level before the first widget is made: a JVM with Java 2D gets
 * level 2, so the root pane renders through impl.gui.SunJvmGraphics.
 */
public final class Bootstrap {

    public Bootstrap() {
        try {
            // BufferedImage exists only where Java 2D does, so finding it selects level 2; its
            // absence leaves level 1.
            Class.forName("java.awt.image.BufferedImage");
            AppletUtil.runtimeLevel = 2;
        } catch (ClassNotFoundException e) {
            AppletUtil.runtimeLevel = 1;
        }
    }
}
