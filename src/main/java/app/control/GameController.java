package app.control;

import app.model.Hero;
import app.ui.ResourceLoader;
import app.ui.RootPane;
import app.ui.SolidBackdrop;
import app.ui.Widget;
import app.ui.panel.GameContext;
import app.ui.panel.InventoryListPanel;
import app.ui.panel.Lobby;
import app.ui.panel.LoginPanel;
import app.ui.panel.MessageBox;
import app.ui.panel.Notifier;
import app.ui.panel.RoleSelectPanel;
import app.ui.panel.TextPrompt;
import app.ui.panel.Viewport;
import app.util.PacketBuffer;
import game.GameApplet;

/**
 * The game: made by GameApplet.run with the applet and its root pane, then initialized and
 * started. The constructor only keeps its arguments. initialize creates the parts (the player, the
 * server connection, the scene, the notices, the message box, the text prompt, the lobby, the
 * in-game UI context, the map view and the info window) and start shows the login window and runs
 * the game loop, which ticks the scene. Everything else reaches the parts through the getters. The
 * role list shows the role-select screen (showRoleSelect) and the chosen role's hero puts the
 * in-game parts on screen (enterWorld). getInventoryPanel is the list of messages 533-534 (not
 * the bag).
 */
public final class GameController implements Runnable {

    private final GameApplet applet;
    private final RootPane root;

    private Hero player;
    private ServerConnection server;
    private SceneController scene;
    private Notifier notifier;
    private MessageBox messages;
    private TextPrompt prompt;
    private Lobby lobby;
    private LoginPanel loginPanel;
    private RoleSelectPanel roleSelect;
    private MessageHandler messageHandler;
    private Session session;
    private Store store;

    private GameContext context;
    private Viewport viewport;
    /**
     * Made with the controller, unlike the other parts, so it exists before initialize runs.
     */
    private InventoryListPanel inventoryPanel = new InventoryListPanel();
    private Widget infoWindow;

    private Thread loop;
    /**
     * Volatile because stop runs on another thread and the loop must see the change.
     */
    private volatile boolean running;

    public GameController(GameApplet applet, RootPane root) {
        this.applet = applet;
        this.root = root;
    }

    /** Points the sprite loader at the applet's files and creates the parts. */
    public final void initialize() {
        // Runs before any part is made, so every image comes from the applet's resources.
        ResourceLoader.DEFAULT.setSource(this.applet.getResources());
        this.player = new Hero();
        this.server = new ServerConnection(this);
        this.session = new Session(this);
        this.store = new Store();
        this.scene = new SceneController(this);
        this.notifier = new Notifier();
        this.messages = new MessageBox();
        this.prompt = new TextPrompt();
        this.lobby = new Lobby(this);
        this.context = new GameContext(this);
        this.viewport = new Viewport(this);
        this.infoWindow = new Widget();
        this.infoWindow.setVisible(false);
        // A window that is hidden or moved leaves its area to be repainted: black, under all.
        this.root.setBackdrop(new SolidBackdrop(0xFF000000));
        int width = this.root.getWidth();
        int height = this.root.getHeight();
        // The notices and the message box cover the whole root.
        this.notifier.setBounds(0, 0, width, height);
        this.messages.setBounds(0, 0, width, height);
        // With these insertion positions the children end up ordered prompt, notices, message box,
        // lobby.
        this.root.add(this.notifier, 0);
        this.root.add(this.messages, 1);
        this.root.add(this.prompt, 0);
        this.root.add(this.lobby);
    }

    /** Shows the login window and starts the game loop. */
    public final void start() {
        this.loginPanel = new LoginPanel(this);
        this.loginPanel.setBounds(0, 0, this.root.getWidth(), this.root.getHeight());
        this.root.add(this.loginPanel);
        // Built once it has its bounds and has been added.
        this.loginPanel.build();
        // Set before the thread starts, so the loop does not end at once.
        this.running = true;
        this.loop = new Thread(this, "game loop");
        this.loop.setDaemon(true);
        this.loop.start();
    }

    /**
     * The role list (system message 4): the login window (or the lobby) gives way to the
     * role-select screen.
     */
    public final void showRoleSelect(PacketBuffer buf) {
        // Made on the first role list only; later lists reuse the same screen.
        if (this.roleSelect == null) {
            this.roleSelect = new RoleSelectPanel(this);
            this.roleSelect.setBounds(0, 0, this.root.getWidth(), this.root.getHeight());
            this.root.add(this.roleSelect);
            this.roleSelect.build();
        }
        // The login panel is null until start has run.
        if (this.loginPanel != null) {
            this.loginPanel.setVisible(false);
        }
        this.lobby.setVisible(false);
        this.roleSelect.open(buf);
        this.root.repaint();
    }

    /**
     * The chosen role's hero has arrived (system message 5): the role-select screen gives way to
     * the game screen, the map view at the back and the in-game UI over it (top bar, scene header,
     * buff bar, chat window, bottom bar with the shortcut bar; the map window stays hidden until
     * asked for). The world itself is loaded by SceneController.enterScene on the map message (257).
     */
    public final void enterWorld() {
        if (this.roleSelect != null) {
            this.roleSelect.setVisible(false);
        }
        if (this.loginPanel != null) {
            this.loginPanel.setVisible(false);
        }
        // Laid out and added on the first entry only; later entries just refresh the welcome line
        // and the shortcuts.
        if (this.context.getParent() == null) {
            int width = this.root.getWidth();
            int height = this.root.getHeight();
            Widget top = this.context.getTopBar();
            top.setBounds(0, 0, width, 42);
            // The map view fills everything under the top bar; for example, a 600-pixel root gives
            // a 558-pixel view under a 42-pixel bar.
            this.viewport.setBounds(0, top.getHeight(), width, height - top.getHeight());
            Widget header = this.context.getStatusBar();
            // Under the map view's target panel (34 pixels high, top centre).
            header.setLocation((width - header.getWidth()) / 2, top.getHeight() + 38);
            // The hero's bars in the top left corner of the map view, the buff bar under them.
            Widget hud = this.context.getProfileBars();
            hud.setLocation(0, top.getHeight());
            this.context.getBuffBar().setLocation(4, hud.getY() + hud.getHeight() + 4);
            Widget chat = this.context.getChatPanel();
            chat.setLocation(4, height - chat.getHeight() - 4);
            // The bottom bar in the bottom right corner; the shortcut bar in its upper row, left of
            // the auto-hang bar.
            Widget bar = this.context.getShortcutBar();
            Widget nav = this.context.getNavigationBar();
            nav.setLocation(width - nav.getWidth(), height - nav.getHeight());
            // The shortcut bar sits 8 pixels right of and 10 pixels below the bottom bar's corner.
            bar.setLocation(nav.getX() + 8, nav.getY() + 10);
            Widget map = this.context.getMapPanel();
            // The map window is centred in the root.
            map.setLocation((width - map.getWidth()) / 2, (height - map.getHeight()) / 2);
            this.context.setBounds(0, 0, width, height);
            this.root.add(this.context);
            this.root.add(this.viewport);
        }
        // The player's name must already be read (message 5) before this line is built.
        this.context.getTopBar().setWelcomeText("欢迎你，" + this.player.name);
        this.context.getShortcutBar().refresh();
        this.root.repaint();
    }

    /** Stops the loop and closes the connection. */
    public final void stop() {
        // The loop ends after its current tick; the connection closes at once.
        this.running = false;
        if (this.server != null) {
            this.server.close();
        }
    }

    /** The game loop: ticks the scene about 25 times a second, in step with message handling. */
    public final void run() {
        while (this.running) {
            long now = System.currentTimeMillis();
            // Holds the controller's lock, so a tick never overlaps other code that locks the
            // controller.
            synchronized (this) {
                this.scene.update(now);
            }
            try {
                // A 40 ms pause after each tick gives about 25 ticks a second; the tick's own time
                // adds to this.
                Thread.sleep(40L);
            } catch (InterruptedException e) {
                // An interrupt ends the loop without clearing running.
                return;
            }
        }
    }

    public final GameApplet getApplet() {
        return this.applet;
    }

    /** The host and port settings. */
    public final GameApplet getConfig() {
        return this.applet;
    }

    public final app.resource.ResourceLoader getResources() {
        return this.applet.getResources();
    }

    public final Hero getPlayer() {
        return this.player;
    }

    public final ServerConnection getServer() {
        return this.server;
    }

    public final SceneController getScene() {
        return this.scene;
    }

    public final Notifier getNotifier() {
        return this.notifier;
    }

    public final MessageBox getMessages() {
        return this.messages;
    }

    public final TextPrompt getPrompt() {
        return this.prompt;
    }

    public final Lobby getLobby() {
        return this.lobby;
    }

    public final LoginPanel getLoginPanel() {
        return this.loginPanel;
    }

    public final Session getSession() {
        return this.session;
    }

    public final Store getStore() {
        return this.store;
    }

    public final MessageHandler getMessageHandler() {
        // Null until initMessageHandler has run.
        return this.messageHandler;
    }

    /** Made on the first system message (codes 1 to 9). */
    public final void initMessageHandler() {
        this.messageHandler = new MessageHandler(this);
    }

    public final GameContext getContext() {
        return this.context;
    }

    public final Viewport getViewport() {
        return this.viewport;
    }

    public final InventoryListPanel getInventoryPanel() {
        return this.inventoryPanel;
    }

    public final Widget getInfoWindow() {
        return this.infoWindow;
    }
}
