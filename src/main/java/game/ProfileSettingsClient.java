/*
 * Adds an upload-avatar button to an existing settings container, and a click hides that container
 * and toggles the avatar panel for the same root. install may run repeatedly: a child named
 * profileUpload marks the button as present, so it is added only once.
 * AppearanceVisibilityClient.install still runs on every call. Each listener instance holds the
 * root and the container it hides.
 */
package game;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class ProfileSettingsClient implements ActionListener {
    public static final String MARKER = "ANYING_PROFILE_SYSTEM_SETTINGS_NATIVE_STYLE_V2";

    private final Object root;
    private final Component settings;

    private ProfileSettingsClient(Object root, Component settings) {
        this.root = root;
        this.settings = settings;
    }

    public static void install(Object settingsPanel, Object root) {
        try {
            Container panel = (Container) settingsPanel;
            boolean alreadyInstalled = false;
            Component[] children = panel.getComponents();
            // Checks every child and continues after a match; only the name counts, not the
            // component type.
            for (int i = 0; i < children.length; i++) {
                Component child = children[i];
                if ("profileUpload".equals(child.getName())) alreadyInstalled = true;
            }
            if (!alreadyInstalled) {
                Component button = (Component) Class.forName("app.ui.panel.ActionButton")
                        .getMethod("create", new Class[]{int.class, String.class, String.class, ActionListener.class,
                                int.class, int.class, int.class, int.class})
                        .invoke(null, new Object[]{
                                new Integer(2), "上传头像", "profileUpload", new ProfileSettingsClient(root, panel),
                                new Integer(65), new Integer(98), new Integer(74), new Integer(19)});
                // This name is what the scan above finds on later calls, preventing a duplicate
                // button.
                button.setName("profileUpload");
                panel.add(button);
            }
            AppearanceVisibilityClient.install(panel, root);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot add profile settings entry", e);
        }
    }

    public void actionPerformed(ActionEvent event) {
        if (!"profileUpload".equals(event.getActionCommand())) return;
        // Settings are hidden at once, while the panel toggle happens later on the event thread.
        settings.setVisible(false);
        PlayerProfilePanel.toggle(root);
    }
}
