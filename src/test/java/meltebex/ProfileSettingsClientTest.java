/*
 * Builds the real settings panel through reflection, using a stub applet and controller, and then
 * checks where the added profile entries sit. It checks that exactly one upload entry and one
 * appearance entry exist, and that a second install adds nothing. It checks their bounds and skin,
 * that nothing overlaps them, and that the native controls below have moved down once. It also
 * checks the upload dialog's size, the room its child controls leave for the footer, and the width
 * of the guidance text. Finally it swaps the header renderer to capture the height it is passed,
 * and checks that the HUD status widget gets no click handling.
 */
package meltebex;

import app.ui.RootPane;
import app.ui.Widget;
import app.ui.RenderCanvas;
import app.ui.TextLabel;

import game.GameApplet;
import game.PlayerProfileClient;
import game.PlayerProfilePanel;
import game.ProfileSettingsClient;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ProfileSettingsClientTest {
    /**
     * Small assertion helper: it throws with the given message when the condition is false.
     */
    private static void ok(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Applet stub whose getParameter always returns null, so that GameApplet can be built without
     * any host parameters.
     */
    public static final class Applet extends GameApplet {
        public static final String APPEARANCE_TEST =
                "ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1";

        @Override
        public String getParameter(String name) {
            return null;
        }
    }

    /**
     * Holds the height last passed to header, so the test can read it after the header is drawn
     * reflectively.
     */
    public static int headerHeight;

    public static void header(RenderCanvas target, String title,
                              int width, int headerHeight) {
        ProfileSettingsClientTest.headerHeight = headerHeight;
    }

    public static void main(String[] arguments) throws Exception {
        Class<?> panelClass = Class.forName("app.control.GameController");
        // The controller is built with a null root pane, which is enough for the settings panel to
        // be constructed and built here.
        Object panel = panelClass.getConstructor(GameApplet.class, RootPane.class)
                .newInstance(new Applet(), null);
        Container settings = (Container) Class.forName("app.ui.panel.SettingsPanel")
                .getConstructor(panelClass).newInstance(panel);

        Class.forName("app.ui.panel.SettingsPanel").getMethod("build").invoke(settings);
        // The component count after build is the baseline for the idempotence check after install.
        int entriesAfterInitialize = settings.getComponentCount();

        Component upload = null;
        Component appearance = null;
        int uploadCount = 0;
        int appearanceCount = 0;
        for (Component component : settings.getComponents()) {
            if ("profileUpload".equals(component.getName())) {
                upload = component;
                uploadCount++;
            }
            if ("appearanceVisibility".equals(component.getName())) {
                appearance = component;
                appearanceCount++;
            }
        }
        ok(uploadCount == 1,
                "actual native settings init adds exactly one upload entry");
        ok(appearanceCount == 1,
                "actual native settings init adds exactly one appearance entry");

        // Installing a second time on a panel whose build already added the entries must leave the
        // component count unchanged.
        ProfileSettingsClient.install(settings, panel);
        ok(settings.getComponentCount() == entriesAfterInitialize,
                "settings entries are idempotent");
        ok(upload.getBounds().equals(new Rectangle(65, 98, 74, 19)),
                "upload matches native settings geometry");
        // The skin Field comes from the upload entry's class and is also read from the appearance
        // entry, which works only because both are instances of that class.
        Field uploadSkin = upload.getClass().getDeclaredField("skin");
        uploadSkin.setAccessible(true);
        ok(uploadSkin.getInt(upload) == 2, "upload matches native settings skin");
        ok(appearance.getBounds().equals(new Rectangle(65, 178, 74, 19)),
                "appearance entry matches native settings geometry");
        ok(uploadSkin.getInt(appearance) == 2,
                "appearance entry matches native settings skin");
        // Every other component's bounds are compared with both new entries, so any overlap fails
        // the test.
        for (Component existing : settings.getComponents()) {
            if (existing != upload) {
                ok(!existing.getBounds().intersects(upload.getBounds()),
                        "upload entry avoids existing settings controls");
            }
            if (existing != appearance) {
                ok(!existing.getBounds().intersects(appearance.getBounds()),
                        "appearance entry avoids existing settings controls");
            }
        }
        int setupY = 0;
        int disableY = 0;
        int soundY = 0;
        int levelY = 0;
        // Only components with the native button size (x 65, 74x19) are counted, and the shifted
        // native rows sit 25 px apart at y 203, 228, 253 and 278; a count other than 1 means a row
        // is missing or was shifted twice.
        for (Component component : settings.getComponents()) {
            if (component.getX() != 65 || component.getWidth() != 74
                    || component.getHeight() != 19) {
                continue;
            }
            if (component.getY() == 203) {
                setupY++;
            }
            if (component.getY() == 228) {
                disableY++;
            }
            if (component.getY() == 253) {
                soundY++;
            }
            if (component.getY() == 278) {
                levelY++;
            }
        }
        ok(setupY == 1 && disableY == 1 && soundY == 1 && levelY == 1,
                "native controls shift down once without overlap");

        Constructor<PlayerProfilePanel> constructor =
                PlayerProfilePanel.class.getDeclaredConstructor(Object.class);
        constructor.setAccessible(true);
        // The private constructor is given a null owner, so the dialog's layout is checked without
        // a live controller.
        Component dialog = constructor.newInstance(new Object[]{null});
        ok(dialog.getWidth() == 360 && dialog.getHeight() == 200,
                "complete upload window bounds");
        for (Component child : ((Container) dialog).getComponents()) {
            // Children must stay inside the 360-px width and end by y 174, which keeps the bottom
            // 26 px of the 200-px window free for the footer.
            ok(child.getX() >= 0 && child.getY() >= 0
                            && child.getX() + child.getWidth() <= 360
                            && child.getY() + child.getHeight() <= 174,
                    "profile controls fit above footer");
        }

        String[] guidance = {
                "支持JPG/PNG，文件不超过2MB",
                "建议正方形，边长不超过4096",
                "不支持GIF/WebP"
        };
        for (String line : guidance) {
            // The guidance text begins at x 98 and must end by x 350, within the content width.
            ok(98 + TextLabel.measureText(line) <= 350,
                    "guidance fits content width");
        }

        Field headerField = PlayerProfilePanel.class.getDeclaredField("drawHeader");
        headerField.setAccessible(true);
        // The original renderer is saved so that the finally block can restore it even if an
        // assertion fails.
        Object oldHeader = headerField.get(null);
        try {
            headerField.set(null,
                    ProfileSettingsClientTest.class.getMethod("header",
                            RenderCanvas.class, String.class, int.class, int.class));
            Method method =
                    PlayerProfilePanel.class.getDeclaredMethod("drawNativeHeader",
                            RenderCanvas.class, String.class, int.class, int.class);
            method.setAccessible(true);
            // Called statically with a null canvas, because the stub renderer never touches it.
            method.invoke(null, null, "上传头像", new Integer(360),
                    new Integer(200));
            // The full window height of 200, not a shorter header height, must reach the renderer.
            ok(headerHeight == 200,
                    "native frame renderer receives full window height");
        } finally {
            headerField.set(null, oldHeader);
        }

        Component hud = new Widget();
        // A plain Widget is used as the HUD; after installStatus it must have no mouse listeners
        // and still show the default cursor.
        PlayerProfileClient.installStatus(hud, new Object());
        ok(hud.getMouseListeners().length == 0
                        && hud.getCursor().getType() == Cursor.DEFAULT_CURSOR,
                "HUD no longer opens upload panel");
        System.out.println("ProfileSettingsClientTest OK: native upload and public "
                + "appearance settings / shifted geometry / full frame / "
                + "guidance / HUD click removed");
    }
}
