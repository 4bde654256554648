/*
 * Adds a remember-account checkbox and a status line to an existing login panel. It reaches the
 * panel, its text inputs and the host/port config by reflection, and keeps one State per login
 * instance in a weak map. The host calls install once, then capture before a login goes out,
 * received with the server's response, and action for panel actions. Each toggle and capture bumps
 * a generation counter, and the deferred UI and disk work that received queues runs only if that
 * counter has not moved. Disk writes go through LoginRememberStore on one daemon thread; when
 * storage cannot be set up, the checkbox still appears but is forced off with a failure message.
 */
package game;

import app.ui.RenderCanvas;
import app.ui.TextInput;
import app.ui.TextLabel;
import app.ui.Widget;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class LoginRemember {

    public static final String ANYING_ACCOUNT_ONLY_LOGIN_REMEMBER_V1 = "ANYING_ACCOUNT_ONLY_LOGIN_REMEMBER_V1";
    /**
     * Holds a WeakReference to each instance's State. The State stays reachable through the Check
     * added to the panel, and the weak keys let a discarded login instance drop out without
     * explicit removal.
     */
    private static final Map STATES = new WeakHashMap();
    /**
     * A single daemon thread runs the queued account saves off the event thread, one at a time,
     * and does not keep the JVM alive.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "Anying login preferences");
            thread.setDaemon(true);
            return thread;
        }
    });

    private LoginRemember() {
    }

    /**
     * Returns at once when the instance already has an entry, so repeated calls add no second
     * checkbox. Any failure while reading config or building the store, such as a missing
     * LOCALAPPDATA variable, falls back to attach with a null store, so the control still appears
     * but shows the failure; if that also throws, only a diagnostic line is logged.
     */
    public static void install(Object instance) {
        try {
            synchronized (STATES) {
                if (STATES.containsKey(instance)) {
                    return;
                }
            }
            Widget panel = (Widget) field(instance, "frame");
            // The panel's user data must be the TextInput array: index 0 is read as the account,
            // and index 1 is what State clears.
            TextInput[] fields = (TextInput[]) (TextInput[]) panel.getUserData();
            Object settings = call(field(instance, "controller"), "getConfig");
            String host = (String) call(settings, "getHost2");
            int port = ((Integer) call(settings, "getPort")).intValue();
            String local = System.getenv("LOCALAPPDATA");
            if (local == null) {
                throw new IllegalStateException("local preferences unavailable");
            }
            // The store's file scope comes from the environment property (default "production"),
            // the host and the port, so each server gets its own file.
            LoginRememberStore store = new LoginRememberStore(new File(local, "Anying/Login"), System.getProperty("anying.environment", "production"), host, port);
            attach(instance, panel, fields, store);
            ClientDiagnostics.info("login-remember installed checks=1 height=" + panel.getHeight());
        }
        catch (Exception ex) {
            ClientDiagnostics.info("login-remember storage/init unavailable type=" + ex.getClass().getName());
            try {
                Widget panel = (Widget) field(instance, "frame");
                attach(instance, panel, (TextInput[]) (TextInput[]) panel.getUserData(), null);
            }
            catch (Exception again) {
                ClientDiagnostics.info("login-remember native control unavailable type=" + again.getClass().getName());
            }
        }
    }

    /**
     * Makes the panel 20 pixels taller and moves it 10 up, then shifts every child whose top lies
     * within 26 pixels of the old bottom down by 20 to open a row. For example, with an old height
     * of 200, children at y 174 or lower down move. The map entry is added before restore, so
     * later capture and received calls find the State.
     */
    static State attach(Object instance, Widget panel, TextInput[] fields, LoginRememberStore store) {
        State state = new State(fields, store);
        int original = panel.getHeight();
        panel.setBounds(panel.getX(), panel.getY() - 10, panel.getWidth(), original + 20);
        Component[] components = panel.getComponents();
        for (int i = 0; i < components.length; i++) {
            Component component = components[i];
            if (component.getY() >= original - 26) {
                component.setLocation(component.getX(), component.getY() + 20);
            }
        }
        state.account = new Check("\u8bb0\u4f4f\u8d26\u53f7", state);
        state.account.setBounds((panel.getWidth() - 66) / 2, 105, 66, 16);
        panel.add(state.account);
        state.status = new Widget();
        state.status.setBounds(14, 124, 236, 12);
        panel.add(state.status);
        synchronized (STATES) {
            STATES.put(instance, new WeakReference(state));
        }
        state.restore();
        if (store == null) {
            state.storageFailed();
        }
        return state;
    }

    /**
     * Does nothing for an instance that was never installed or whose State has been collected.
     */
    public static void capture(Object instance) {
        State state = state(instance);
        if (state != null) {
            state.capture();
        }
    }

    /**
     * Only response codes 1 and 2 reach State, and writesNonce decides whether the password is
     * cleared and the account saved.
     */
    public static void received(Object instance, int response, boolean writesNonce) {
        State state = state(instance);
        if (state != null && (response == 1 || response == 2)) {
            state.received(writesNonce);
        }
    }

    /**
     * Only the "changePassword" action is handled: it rereads the store through readAccountOnly,
     * which rewrites a file that still holds password keys.
     */
    public static void action(Object instance, ActionEvent event) {
        if (event == null || !"changePassword".equals(event.getActionCommand())) {
            return;
        }
        State state = state(instance);
        if (state != null) {
            state.removeLegacyPasswordData();
        }
    }

    private static State state(Object instance) {
        synchronized (STATES) {
            WeakReference reference = (WeakReference) STATES.get(instance);
            return reference == null ? null : (State) reference.get();
        }
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass throws NoSuchFieldException.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }

    /**
     * Methods are synchronized on the instance, so event-thread handlers and worker tasks see one
     * consistent generation and pending snapshot.
     */
    static final class State {
        final TextInput[] inputs;
        final LoginRememberStore store;
        Check account;
        Widget status;
        long generation;
        String pendingAccount;
        boolean pendingRememberAccount;
        String pendingRevision;

        State(TextInput[] inputs, LoginRememberStore store) {
            this.inputs = inputs;
            this.store = store;
        }

        /**
         * Bumping generation cancels any save or password clear queued by an earlier received, so
         * unchecking the box wins over a save already in flight.
         */
        synchronized void toggle() {
            generation += 1L;
            account.selected = !account.selected;
            account.repaint();
            persistSelection();
        }

        /**
         * Writes the flag and, when it is checked, the account already stored, never the text
         * currently typed. Unchecking writes remember.account=false with no account key, which
         * drops the stored name. On success the status line is set to an empty label, which clears
         * an earlier failure message.
         */
        synchronized void persistSelection() {
            if (store == null) {
                storageFailed();
                return;
            }
            try {
                Properties current = store.readAccountOnly();
                Properties properties = new Properties();
                properties.setProperty("format", "account-only-v1");
                properties.setProperty("remember.account", String.valueOf(account.selected));
                if (account.selected) {
                    String saved = current.getProperty("account", "");
                    if (saved.length() > 0 && saved.length() <= 255) {
                        properties.setProperty("account", saved);
                    }
                }
                store.write(properties);
                status.setIcon(new TextLabel("", -1));
            }
            catch (Exception ex) {
                storageFailed();
            }
        }

        /**
         * The store revision is recorded now so the later save can be skipped if another write
         * lands in between; with no store it is the empty string.
         */
        synchronized void capture() {
            generation += 1L;
            pendingAccount = inputs[0].getText();
            pendingRememberAccount = account.selected;
            pendingRevision = store == null ? "" : store.read().getProperty("revision", "");
        }

        /**
         * Takes and clears the pending snapshot, so a second received without a fresh capture does
         * nothing. The account is remembered only if the box was checked both at capture and now.
         */
        synchronized void received(boolean complete) {
            final String name = pendingAccount;
            final long expected = generation;
            final String expectedRevision = pendingRevision;
            final boolean remember = pendingRememberAccount && account.selected;
            pendingAccount = null;
            pendingRevision = null;
            if (!complete || name == null) {
                return;
            }
            // The password clear is deferred to the event thread and skipped if generation moved
            // or the account text changed since capture.
            EventQueue.invokeLater(new Runnable() {
                @Override
                public void run() {
                    synchronized (State.this) {
                        if (generation == expected && name.equals(inputs[0].getText())) {
                            inputs[1].setText("");
                        }
                    }
                }
            });
            if (!remember || store == null || name.length() == 0 || name.length() > 255) {
                return;
            }
            WORKER.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (State.this) {
                        // Checked again under the lock on the worker thread, because a toggle, a
                        // new capture or an unchecked box after received abandons the save.
                        if (generation != expected || !account.selected) {
                            return;
                        }
                        Properties properties = new Properties();
                        properties.setProperty("format", "account-only-v1");
                        properties.setProperty("account", name);
                        properties.setProperty("remember.account", "true");
                        try {
                            // A false result means the file's revision no longer matches the one
                            // captured, so another write has won and this save is dropped without
                            // a message.
                            if (!store.writeIfUnchanged(properties, expectedRevision)) {
                                return;
                            }
                        }
                        catch (Exception ex) {
                            // The failure is shown on the event thread, and only if no newer
                            // toggle or capture has happened.
                            EventQueue.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (State.this) {
                                        if (generation == expected) {
                                            storageFailed();
                                        }
                                    }
                                }
                            });
                            return;
                        }
                    }
                }
            });
        }

        /**
         * Sets the checkbox from the stored flag. The account input is filled only when the flag
         * is true, the name is 1 to 255 characters long and the input is still empty, so typed
         * text is never overwritten. The password input is emptied whenever reading succeeds.
         */
        synchronized void restore() {
            if (store == null) {
                return;
            }
            try {
                Properties properties = store.readAccountOnly();
                account.selected = "true".equals(properties.getProperty("remember.account"));
                String saved = properties.getProperty("account", "");
                if (account.selected && saved.length() > 0 && saved.length() <= 255 && inputs[0].getText().length() == 0) {
                    inputs[0].setText(saved);
                }
                if (inputs[1].getText().length() != 0) {
                    inputs[1].setText("");
                }
            }
            catch (Exception ex) {
                storageFailed();
            }
            account.repaint();
        }

        synchronized void removeLegacyPasswordData() {
            if (store == null) {
                return;
            }
            try {
                store.readAccountOnly();
            }
            catch (Exception ex) {
                storageFailed();
            }
        }

        /**
         * Unchecks the box without writing to the store and replaces the status with the failure
         * message.
         */
        void storageFailed() {
            account.selected = false;
            account.repaint();
            status.setIcon(new TextLabel("\u8d26\u53f7\u672a\u80fd\u4fdd\u5b58\uff0c\u8bf7\u4e0b\u6b21\u624b\u52a8\u8f93\u5165\u3002", -65536));
        }
    }

    static final class Check extends Widget {
        final String label;
        final State state;
        boolean selected;
        boolean pressed;

        Check(String label, State state) {
            this.label = label;
            this.state = state;
            // 24 is MOUSE_EVENT_MASK (16) plus KEY_EVENT_MASK (8), so the process methods below
            // receive events without listeners.
            enableEvents(24L);
        }

        @Override
        public boolean isFocusTraversable() {
            return true;
        }

        @Override
        public void paintTo(RenderCanvas canvas) {
            canvas.drawFrame(1, 2, 11, 11, -9944012);
            if (selected) {
                canvas.shadeRect(3, 7, 2, 2, -1);
                canvas.shadeRect(5, 9, 2, 2, -1);
                canvas.shadeRect(7, 7, 2, 2, -1);
                canvas.shadeRect(9, 5, 2, 2, -1);
            }
            canvas.drawString(label, 17, 2, -1);
        }

        /**
         * 501, 502 and 505 are MOUSE_PRESSED, MOUSE_RELEASED and MOUSE_EXITED. A press arms the
         * box, and a release toggles only while it is armed and inside the bounds, so dragging off
         * cancels. Leaving the widget disarms it, and every event is consumed.
         */
        @Override
        protected void processMouseEvent(MouseEvent event) {
            if (!isEnabled()) {
                pressed = false;
                event.consume();
                return;
            }
            if (event.getButton() != 1) {
                event.consume();
                return;
            }
            if (event.getID() == 501) {
                pressed = true;
                requestFocus();
            }
            if (event.getID() == 502) {
                boolean activate = pressed && event.getX() >= 0 && event.getX() < getWidth() && event.getY() >= 0 && event.getY() < getHeight();
                pressed = false;
                if (activate) {
                    state.toggle();
                }
            }
            if (event.getID() == 505) {
                pressed = false;
            }
            event.consume();
        }

        @Override
        protected void processKeyEvent(KeyEvent event) {
            if (!isEnabled()) {
                event.consume();
                return;
            }
            // 402 is KEY_PRESSED and 32 is VK_SPACE; any other key goes to the default handling.
            if (event.getID() == 402 && event.getKeyCode() == 32) {
                state.toggle();
                event.consume();
            } else {
                super.processKeyEvent(event);
            }
        }
    }
}
