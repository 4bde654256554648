/*
 * Runs the real client applet inside an AWT window and connects it to a loopback FakeServer that
 * the test scripts, so subclasses can drive the screens as a user would and check what goes over
 * the wire. startClient must run first: it wires the applet to the server's port, starts it, and
 * reads the controller that every helper uses. On the server side, next decodes each frame by hand
 * and send writes the same header order through PacketBuffer. Frames that arrive while a test
 * waits for another code are kept in FakeServer's skipped list, so a later await can still find
 * them. waitFor polls the client's state while holding the controller's monitor.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.fail;

import app.control.GameController;
import app.resource.FileResourceLoader;
import app.ui.TextInput;
import app.ui.TextLabel;
import app.ui.Widget;
import app.ui.panel.ActionButton;
import app.ui.panel.LoginPanel;
import app.ui.panel.RoleSelectPanel;
import app.util.PacketBuffer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.MouseEvent;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Timeout;

/**
 * Runs the client as GameFrame starts it (the applet's init and run: the root pane and
 * GameController.initialize/start) against a loopback server played by the test; the server side
 * reads the client's frames (u16 LE length, u16 LE code, payload) and answers with frames built
 * with PacketBuffer. The job tests extend it.
 */
@Timeout(30)
abstract class ClientHarness {
    /**
     * One server per test: created in startClient and closed in stopClient's finally block.
     */
    FakeServer server;
    GameApplet applet;
    GameController game;
    Frame window;

    @BeforeEach
    void startClient() throws Exception {
        // Created before the applet so its port is known when applet.port is set; the listener is
        // bound now, but the socket is accepted only on the first read or send.
        server = new FakeServer();
        applet = new GameApplet();
        window = new Frame("ClientSessionTest");
        // Resources are loaded from the JVM's working directory, so the tests need to start from a
        // directory that holds them.
        applet.resources = new FileResourceLoader(new File(System.getProperty("user.dir")));
        applet.host = "127.0.0.1";
        applet.port = server.port();
        // Shown in a window as GameFrame does, so the root pane's render loop runs the scene.
        window.setLayout(null);
        window.add(applet);
        applet.setBounds(0, 0, 1008, 780);
        window.setSize(1008, 780);
        window.setVisible(true);
        applet.init();
        applet.run();
        // The render loop's first frame waits for the canvas's static tables (seconds, once per
        // JVM); having them before the test keeps a later teardown from catching that frame.
        Class.forName("app.ui.RenderCanvas");
        // controller is a private field of GameApplet, so it is read by reflection, and only after
        // init and run have executed.
        Field field = GameApplet.class.getDeclaredField("controller");
        field.setAccessible(true);
        game = (GameController) field.get(applet);
        RoleEntryGuard.resetForTest();
    }

    @AfterEach
    void stopClient() throws IOException {
        // The finally block closes the socket and listener even if stopping or disposing the
        // client throws.
        try {
            // game is still null if startClient failed before the reflection step; applet.stop is
            // then skipped.
            if (game != null) {
                applet.stop();
            }
            window.dispose();
            // Detached, the root pane ends its render loop.
            applet.removeAll();
        } finally {
            server.close();
        }
    }

    // ---- the client side, driven as a user would ----

    void pressLogin(String account, String password) {
        LoginPanel panel = game.getLoginPanel();
        // The login panel's first child Widget carries the inputs as user data: index 0 is the
        // account and index 1 is the password.
        TextInput[] inputs = (TextInput[]) ((Widget) panel.getComponent(0)).getUserData();
        inputs[0].setText(account);
        inputs[1].setText(password);
        click(find(panel, ActionButton.class));
    }

    /** Logs in, picks the second card, enters, and answers the hero, the map and the placement. */
    void enterWorld() throws Exception {
        // await(2) waits for the login itself; the version check (code 1) sent before it is kept
        // in skipped.
        pressLogin("walker", "secret-19");
        server.await(2);
        server.send(1, reply(true, "登录成功"));
        server.send(4, roleList());
        waitFor(() -> roleSelect() != null && roleSelect().isVisible(), "role-select screen");
        Container frame = (Container) roleSelect().getComponent(0);
        // Clicks the point (16 + 112 + 48, 36 + 20) = (176, 56) in the role-select frame; the
        // await below checks that this chose role 102, the second role in roleList.
        click(frame.getComponentAt(16 + 112 + 48, 36 + 20));
        click(find(frame, ActionButton.class));
        assertEquals(102, server.await(4).data.readInt(), "enter request names the chosen role");
        PacketBuffer hero = new PacketBuffer();
        hero.writeInt(102);
        hero.writeString("紫霞");
        hero.writeByte(1);
        hero.writeByte(1);
        hero.writeByte(0);
        hero.writeShort(35);
        hero.writeInt(320);
        hero.writeInt(320);
        hero.writeInt(80);
        hero.writeInt(80);
        // The short 300 is the walk speed that choosingRoleEntersWorldAndPlacesHero expects; the
        // id 102 and the name match the chosen role.
        hero.writeShort(300);
        hero.writeByte(0);
        hero.writeShort(800);
        hero.writeShort(200);
        hero.writeByte(1);
        hero.writeShort(7);
        hero.writeShort(5);
        hero.writeShort(3);
        // The look part (WingClient.readLook): no looks, all shown.
        hero.writeByte(0);
        for (int i = 0; i < 10; ++i) {
            hero.writeInt(0);
        }
        hero.writeShort(0);
        hero.writeInt(0);
        hero.writeByte(31);
        server.send(5, hero);
        PacketBuffer map = new PacketBuffer();
        map.writeShort(1);
        map.writeString("新手村");
        map.writeByte(12);
        server.send(257, map);
        // The client answers the map (257) with a join whose first int is the map number 1,
        // written above as a short.
        assertEquals(1, server.await(257).data.readInt(), "map join names the map");
        server.send(262, cell(12, 10));
        // Waits for both the player's cell and the hero sprite, because the placement updates the
        // player model and the scene separately.
        waitFor(() -> game.getPlayer().cellX == 12 && game.getScene().getHero() != null, "hero placed");
    }

    RoleSelectPanel roleSelect() {
        // The role-select panel is looked for among the login panel's siblings; the method returns
        // null until one has been added.
        for (Component c : game.getLoginPanel().getParent().getComponents()) {
            if (c instanceof RoleSelectPanel) {
                return (RoleSelectPanel) c;
            }
        }
        return null;
    }

    /**
     * dispatchEvent runs the listeners on the calling thread. The press carries BUTTON1_DOWN_MASK
     * and the release carries no modifiers, both at (5, 5) in the target's coordinates.
     */
    static void click(Component target) {
        target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.BUTTON1_DOWN_MASK, 5, 5, 1,
                false, MouseEvent.BUTTON1));
        target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_RELEASED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Searches depth first in child order, returns the first instance it finds, and returns null
     * if there is none.
     */
    static <T> T find(Container root, Class<T> type) {
        for (Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                return type.cast(c);
            }
            if (c instanceof Container) {
                T found = find((Container) c, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The action button among root's children that reads the text. */
    static Component button(Container root, String text) throws Exception {
        // Only root's direct children are checked, so a button nested deeper ends in an
        // AssertionError.
        Field label = ActionButton.class.getDeclaredField("text");
        label.setAccessible(true);
        for (Component c : root.getComponents()) {
            if (c instanceof ActionButton && text.equals(label.get(c))) {
                return c;
            }
        }
        throw new AssertionError(text);
    }

    /** Whether a widget under root shows the text as its label. */
    static boolean shows(Container root, String text) {
        // Recurses into every child container, so a label at any depth counts.
        for (Component c : root.getComponents()) {
            if (c instanceof Widget && ((Widget) c).getIcon() instanceof TextLabel
                    && text.equals(labelText((TextLabel) ((Widget) c).getIcon()))) {
                return true;
            }
            if (c instanceof Container && shows((Container) c, text)) {
                return true;
            }
        }
        return false;
    }

    static String labelText(TextLabel label) {
        try {
            Field text = TextLabel.class.getDeclaredField("text");
            text.setAccessible(true);
            return (String) text.get(label);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static boolean hasRowFrom(Container rows, String sender) {
        // Only direct children of rows are checked.
        for (Component row : rows.getComponents()) {
            if (row instanceof ChatMessageRow && sender.equals(((ChatMessageRow) row).heroName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each check holds the controller's lock, so it cannot interleave with code holding the same
     * lock. The deadline is 5 s with 10 ms polls, and fail throws to end the test.
     */
    void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            synchronized (game) {
                if (condition.getAsBoolean()) {
                    return;
                }
            }
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for: " + what);
            }
            Thread.sleep(10);
        }
    }

    // ---- the server side ----

    static PacketBuffer reply(boolean ok, String text) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeBoolean(ok);
        buf.writeString(text);
        return buf;
    }

    /** Two roles (ids 101 and 102) and an empty card, then the three slots' looks (none). */
    static PacketBuffer roleList() {
        PacketBuffer buf = new PacketBuffer();
        buf.writeByte(2);
        buf.writeInt(101);
        buf.writeString("青云");
        buf.writeByte(2);
        buf.writeByte(0);
        buf.writeByte(0);
        buf.writeShort(12);
        buf.writeInt(102);
        buf.writeString("紫霞");
        buf.writeByte(1);
        buf.writeByte(1);
        buf.writeByte(0);
        buf.writeShort(35);
        for (int i = 0; i < 3; ++i) {
            buf.writeByte(0);
        }
        for (int i = 0; i < 9; ++i) {
            buf.writeInt(0);
        }
        return buf;
    }

    static PacketBuffer cell(int x, int y) {
        PacketBuffer buf = new PacketBuffer();
        buf.writeInt(x);
        buf.writeInt(y);
        return buf;
    }

    /**
     * The payload is wrapped in a PacketBuffer so a test reads its fields in write order; each
     * read consumes the field it returns.
     */
    static final class Message {
        final int code;
        final PacketBuffer data;

        Message(int code, byte[] payload) {
            this.code = code;
            this.data = new PacketBuffer(payload);
        }
    }

    /** One client on a loopback port; frames are decoded by hand, not with PacketBuffer. */
    static final class FakeServer implements AutoCloseable {
        private final ServerSocket listener;
        private Socket socket;
        private DataInputStream in;
        private final java.util.List<Message> skipped = new java.util.ArrayList<>();
        private OutputStream out;

        FakeServer() throws IOException {
            // Port 0 lets the system pick a free port, and the listener is bound to loopback with
            // a backlog of 1. accept gives up after 5 s.
            listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
            listener.setSoTimeout(5000);
        }

        int port() {
            return listener.getLocalPort();
        }

        /**
         * Accepts the single client lazily, on the first read or send; later calls reuse the same
         * socket and streams.
         */
        private void accept() throws IOException {
            if (socket == null) {
                socket = listener.accept();
                in = new DataInputStream(socket.getInputStream());
                out = socket.getOutputStream();
            }
        }

        /** The next frame, within the given time, or null; a frame cut by the timeout fails. */
        private Message next(int millis) throws IOException {
            accept();
            // The caller's timeout applies only to the first byte. Once a frame has started, the
            // timeout goes back to 5 s, and a stall after that throws SocketTimeoutException
            // instead of returning null.
            socket.setSoTimeout(millis);
            int b0;
            try {
                b0 = in.read();
            } catch (SocketTimeoutException e) {
                return null;
            }
            if (b0 < 0) {
                throw new IOException("client closed the connection");
            }
            socket.setSoTimeout(5000);
            // Little-endian: for the bytes 04 00 02 01, length = 4 | 0 << 8 = 4 and code = 2 | 1
            // << 8 = 258, followed by four payload bytes.
            int length = b0 | in.read() << 8;
            int code = in.read() | in.read() << 8;
            byte[] payload = new byte[length];
            in.readFully(payload);
            return new Message(code, payload);
        }

        Message read() throws IOException {
            Message frame = next(5000);
            assertNotNull(frame, "a message from the client");
            return frame;
        }

        /**
         * The first frame with this code within the time, others kept for a later await (a request
         * the client makes on its own may come before the one a test waits for); null if none came.
         */
        Message poll(int code, int millis) throws IOException {
            long deadline = System.currentTimeMillis() + millis;
            // left is recomputed on each pass. For example, with 500 ms and a skipped frame after
            // 200 ms, about 300 ms remain for the next read.
            for (long left = millis; left > 0; left = deadline - System.currentTimeMillis()) {
                Message frame = next((int) left);
                if (frame == null) {
                    return null;
                }
                if (frame.code == code) {
                    return frame;
                }
                skipped.add(frame);
            }
            return null;
        }

        Message await(int code) throws IOException {
            // Checks earlier frames first, oldest first. Removing an element inside the for-each
            // is safe here only because the method returns at once.
            for (Message frame : skipped) {
                if (frame.code == code) {
                    skipped.remove(frame);
                    return frame;
                }
            }
            Message frame = poll(code, 5000);
            assertNotNull(frame, "message " + code + " from the client");
            return frame;
        }

        void assertQuiet(int code, int millis, String message) throws IOException {
            // Frames with other codes seen during the wait are kept for later awaits. When no
            // matching frame comes, this waits the full time.
            Message frame = poll(code, millis);
            if (frame != null) {
                fail(message);
            }
        }

        void send(int code, PacketBuffer payload) throws IOException {
            accept();
            PacketBuffer frame = new PacketBuffer();
            // Writes the header in the same order that next decodes it: payload length, then code,
            // then the payload bytes.
            frame.writeShort(payload.length());
            frame.writeShort(code);
            frame.writeBuffer(payload, payload.length());
            out.write(frame.data(), 0, frame.length());
            out.flush();
        }

        @Override
        public void close() throws IOException {
            // The socket is null if no client was ever accepted; the listener is closed in every
            // case.
            if (socket != null) {
                socket.close();
            }
            listener.close();
        }
    }
}
