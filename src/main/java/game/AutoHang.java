/*
 * Runs one background worker per game root that keeps the scene controller's private target set to
 * the nearest living monster inside a square radius around the player, and casts a configured
 * skill whenever it is ready. Static methods create, look up and stop workers in a weak map keyed
 * by the game root, and pass status text to AutoHangInline. A worker's prepare() must succeed
 * before start(). Its thread checks for disconnects, map changes and death on every tick, then
 * reports back through workerStopped. The chosen skill id is kept in a properties file under the
 * user's home directory, and every write to controller fields holds the game root's monitor.
 */
package game;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

public final class AutoHang {
    /**
     * Half-width, in cells, of the square (Chebyshev) area used for targeting: a monster 12 cells
     * away on both axes still counts, while one 13 away on either axis does not.
     */
    public static final int TARGET_RADIUS = 12;

    public static final String FULL_MAP_SKILL_MARKER =
            "ANYING_FULL_MAP_AUTO_HANG_SKILL_V1";
    public static final String COOLDOWN_PATROL_MARKER =
            "ANYING_AUTO_HANG_NATIVE_COOLDOWN_PATROL_V2";
    public static final String INLINE_LOCAL_MARKER =
            "ANYING_AUTO_HANG_INLINE_LOCAL_RADIUS_V4";
    public static final String MANUAL_GROUND_STOP_MARKER =
            "ANYING_AUTO_HANG_MANUAL_GROUND_CLICK_STOPS_V2";
    public static final String SILENT_NOTICE_MARKER =
            "ANYING_AUTO_HANG_SILENT_TOGGLE_AND_MAP_SWITCH_V1";

    /**
     * Compared by value in shouldNotifyStop, so a stop with this reason never produces a chat
     * message, even when it was triggered externally.
     */
    private static final String MAP_SWITCH_REASON = "\u5730\u56fe\u5df2\u5207\u6362\uff0c\u6302\u673a\u5df2\u505c\u6b62";
    /**
     * Maps each game root to its Worker. Keys are weak, so an entry can disappear once its game
     * root is no longer strongly reachable. Every access here happens inside a synchronized static
     * method.
     */
    private static final Map WORKERS = new WeakHashMap();
    private static final String CONFIG_DIR = ".anying";
    private static final String CONFIG_FILE = "autohang.properties";
    /**
     * ARGB colours with full alpha, passed to the notifier's show(String, int).
     */
    private static final int MESSAGE_GREEN = 0xff00ff00;
    private static final int MESSAGE_RED = 0xffff0000;

    private AutoHang() {
    }

    /**
     * A null root is ignored; the actual switch between states is handled by AutoHangInline.
     */
    public static void toggle(Object gameRoot) {
        if (gameRoot != null) {
            AutoHangInline.toggle(gameRoot);
        }
    }

    /**
     * Sends packet 2574 with a null buffer through the server's sendPacket(int, PacketBuffer). The
     * buffer class is only loaded, not initialised, from the game root's class loader. Any
     * failure, including a null server or a null root, shows a red chat message instead of
     * throwing.
     */
    public static void openHelp(Object gameRoot) {
        try {
            Object dialog = call(gameRoot, "getServer");
            Class wireBuffer = Class.forName(
                    "app.util.PacketBuffer", false, gameRoot.getClass().getClassLoader());
            dialog.getClass().getMethod("sendPacket", new Class[]{Integer.TYPE, wireBuffer})
                    .invoke(dialog, new Object[]{Integer.valueOf(2574), null});
        } catch (Throwable t) {
            showMessage(gameRoot, "\u5e2e\u52a9\u5185\u5bb9\u52a0\u8f7d\u5931\u8d25", MESSAGE_RED);
        }
    }

    /**
     * Returns the registered worker only while its running flag is still set. A worker found
     * already stopped is evicted here, so callers never receive a finished worker.
     */
    private static synchronized Worker workerFor(Object gameRoot) {
        Worker worker = (Worker) WORKERS.get(gameRoot);
        if (worker != null && !worker.running) {
            WORKERS.remove(gameRoot);
            return null;
        }
        return worker;
    }

    /**
     * An existing live worker is stopped first. prepare() runs before the new worker is
     * registered, so if it throws (no player, or map not loaded) nothing new enters WORKERS and
     * the exception reaches nativeStart.
     */
    private static synchronized void start(Object gameRoot, Settings settings) throws Exception {
        Worker old = workerFor(gameRoot);
        if (old != null) {
            old.stop("\u91cd\u65b0\u5f00\u59cb");
        }
        Worker worker = new Worker(gameRoot, settings);
        worker.prepare();
        WORKERS.put(gameRoot, worker);
        worker.start();
        updateDialog(gameRoot, "\u6302\u673a\u4e2d", true);
    }

    /**
     * The entry is removed before the worker is stopped. When its thread later reaches
     * workerStopped, it finds no entry and only refreshes the dialog. With no registered worker,
     * the dialog is set to the stopped state directly.
     */
    private static synchronized void stop(Object gameRoot, String reason) {
        Worker worker = (Worker) WORKERS.remove(gameRoot);
        if (worker != null) {
            worker.stop(reason);
        } else {
            updateDialog(gameRoot, "\u5df2\u505c\u6b62", false);
        }
    }

    /**
     * Called from the worker thread as run() finishes. The identity check stops an older worker
     * that ends late from removing a newer worker registered under the same root. A null or empty
     * reason falls back to a default text.
     */
    private static synchronized void workerStopped(Worker worker, String reason, boolean notify) {
        if (WORKERS.get(worker.gameRoot) == worker) {
            WORKERS.remove(worker.gameRoot);
        }
        if (reason == null || reason.length() == 0) {
            reason = "\u6302\u673a\u5df2\u505c\u6b62";
        }
        updateDialog(worker.gameRoot, reason, false);
        if (shouldNotifyStop(reason, notify)) {
            showMessage(worker.gameRoot, reason, MESSAGE_RED);
        }
    }

    private static synchronized void updateDialog(Object gameRoot, String status, boolean running) {
        AutoHangInline.updateStatus(gameRoot, status, running);
    }

    /**
     * Returns {autoSkillId, 0}; the second slot is always 0.
     */
    static synchronized int[] nativeLoadSettings() {
        Settings settings = Settings.load();
        return new int[]{settings.autoSkillId, 0};
    }

    /**
     * Negative ids are stored as 0. A running worker's Settings object is updated as well; its
     * fields are volatile, so the next castAutoSkill on the worker thread uses the new id. Returns
     * null on success and an error text on any failure, including a failed save.
     */
    static synchronized String nativeSetAutoSkill(Object gameRoot, int skillId) {
        try {
            Settings settings = Settings.load();
            settings.autoSkillId = Math.max(0, skillId);
            settings.save();
            Worker worker = workerFor(gameRoot);
            if (worker != null) {
                worker.settings.autoSkillId = settings.autoSkillId;
            }
            return null;
        } catch (Throwable t) {
            return "\u6280\u80fd\u4fdd\u5b58\u5931\u8d25";
        }
    }

    static synchronized String nativeSetFullMapPatrol(Object gameRoot, boolean enabled) {
        // Full-map patrol is disabled; the request is accepted and ignored.
        return null;
    }

    /**
     * Fresh settings take state[0] clamped to 0 or more; a null or empty array leaves the id at 0.
     * The settings are saved before the worker starts, so a failed save also lands in the catch.
     * There, the exception message is appended to a fixed prefix, shown in red and returned. A
     * null result means the worker started.
     */
    static synchronized String nativeStart(Object gameRoot, int[] state) {
        try {
            Settings settings = new Settings();
            if (state != null && state.length > 0) {
                settings.autoSkillId = Math.max(0, state[0]);
            }
            settings.fullMapPatrol = false;
            settings.save();
            start(gameRoot, settings);
            return null;
        } catch (Throwable t) {
            String detail = t.getMessage();
            String message = "\u8bf7\u5148\u8fdb\u5165\u6e38\u620f\u5730\u56fe\u518d\u5f00\u542f\u6302\u673a";
            if (detail != null && detail.length() > 0) {
                message += "\uff1a" + detail;
            }
            showMessage(gameRoot, message, MESSAGE_RED);
            return message;
        }
    }

    static synchronized void nativeStop(Object gameRoot) {
        stop(gameRoot, "\u6302\u673a\u5df2\u505c\u6b62");
    }

    static synchronized boolean nativeIsRunning(Object gameRoot) {
        return workerFor(gameRoot) != null;
    }

    static synchronized String nativeStatus(Object gameRoot) {
        Worker worker = workerFor(gameRoot);
        return worker == null ? "\u5df2\u505c\u6b62" : worker.status;
    }

    /**
     * Checks every worker and stops each running one whose controller is the very object passed
     * in. iterator.remove() drops its entry, so the later workerStopped call finds nothing to
     * remove and shows no chat message, because the worker was not stopped externally.
     */
    public static synchronized void manualGroundClick(Object request) {
        if (request == null) {
            return;
        }
        Iterator iterator = WORKERS.values().iterator();
        while (iterator.hasNext()) {
            Worker worker = (Worker) iterator.next();
            if (worker != null && shouldStopForManualGroundClick(
                    worker.running, worker.controller, request)) {
                iterator.remove();
                worker.stopForManualClick();
                updateDialog(worker.gameRoot, "\u5df2\u505c\u6b62", false);
            }
        }
    }

    public static boolean shouldStopForManualGroundClick(
            boolean running, Object hangController, Object request) {
        // Uses reference identity, not equals().
        return running && hangController != null && hangController == request;
    }

    public static boolean shouldPatrol(boolean outsidePartyView, boolean fullMap) {
        return false;
    }

    /**
     * Chebyshev distance: from origin (10,10), target (22,3) gives max(12,7)=12 and is inside;
     * target (23,10) gives 13 and is outside.
     */
    public static boolean targetWithinRadius(int originX, int originY, int targetX, int targetY) {
        return Math.max(Math.abs(targetX - originX), Math.abs(targetY - originY))
                <= TARGET_RADIUS;
    }

    public static boolean shouldForceManualMove(int mode) {
        return mode != 6;
    }

    /**
     * A message is shown only when the stop was triggered externally and the reason is not the
     * map-switch reason.
     */
    public static boolean shouldNotifyStop(String reason, boolean externalTrigger) {
        return externalTrigger && !MAP_SWITCH_REASON.equals(reason);
    }

    static void nativeMessage(Object gameRoot, String message, boolean success) {
        showMessage(gameRoot, message, success ? MESSAGE_RED : MESSAGE_GREEN);
    }

    /**
     * Gets the player's public skills field and calls its find(int). Returns null for a null root,
     * an id of 0 or less, or any reflection failure, such as getPlayer returning null.
     */
    static Object nativeResolveSkill(Object gameRoot, int skillId) {
        if (gameRoot == null || skillId <= 0) {
            return null;
        }
        try {
            Object client = call(gameRoot, "getPlayer");
            Object skillBook = client.getClass().getField("skills").get(client);
            return skillBook.getClass().getMethod("find", new Class[]{Integer.TYPE})
                    .invoke(skillBook, new Object[]{Integer.valueOf(skillId)});
        } catch (Throwable t) {
            return null;
        }
    }

    static boolean nativeSkillReady(Object skill, long now) {
        if (skill == null) {
            return false;
        }
        try {
            // When recastTime is 24 or more the skill counts as ready whatever its timing.
            if (skill.getClass().getField("recastTime").getInt(skill) >= 24) {
                return true;
            }
            // Example: lastUse 1000 and period 500 make the skill ready from now = 1500 on. A
            // period of 0 or less always counts as ready, and any reflection failure counts as not
            // ready.
            long lastUse = skill.getClass().getField("lastUse").getLong(skill);
            int period = skill.getClass().getField("period").getInt(skill);
            return period <= 0 || now - lastUse >= period;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * All failures are swallowed, so a missing notifier drops the message without a trace.
     */
    private static void showMessage(Object gameRoot, String text, int color) {
        try {
            Object chat = call(gameRoot, "getNotifier");
            chat.getClass().getMethod("show", new Class[]{String.class, Integer.TYPE})
                    .invoke(chat, new Object[]{text, Integer.valueOf(color)});
        } catch (Throwable ignored) {
        }
    }

    /**
     * getMethod finds public methods only, inherited ones included, and the method must take no
     * arguments. A null target makes this throw.
     */
    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }

    /**
     * getDeclaredField sees only fields declared on exactly that class, not on its superclasses.
     * Callers therefore rely on the runtime class of the controller or grid being the declaring
     * class. The field is looked up again on every call.
     */
    private static Field privateField(Class owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Public field lookup, which includes inherited fields. getInt also widens byte, short and
     * char fields, and throws if the field is missing or not integral.
     */
    private static int publicInt(Object target, String name) throws Exception {
        return target.getClass().getField(name).getInt(target);
    }

    private static boolean isLivingMonster(Object monster) {
        // Exact class-name match, so subclasses never count. Any failure calling getBaseValue() means not
        // living.
        if (monster == null || !"app.sprite.MonsterSprite".equals(monster.getClass().getName())) {
            return false;
        }
        // Pets share the monster class but are never targeted.
        if (PetClient.isPetMonster(monster)) {
            return false;
        }
        try {
            // A failed cast or a null result from getBaseValue() lands in the catch and counts as
            // not living.
            return ((Integer) monster.getClass().getMethod("getBaseValue").invoke(monster)).intValue() > 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Falls back to the current directory when user.home is unset. The result of mkdirs is
     * ignored, so a directory that cannot be created only shows up as a failure when the file is
     * read or written.
     */
    private static File configFile() {
        File dir = new File(System.getProperty("user.home", "."), CONFIG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return new File(dir, CONFIG_FILE);
    }

    /**
     * Only autoSkillId is written to disk; fullMapPatrol lives in memory only. Both are volatile
     * because worker threads read them while static methods write them.
     */
    private static final class Settings {
        volatile int autoSkillId;
        volatile boolean fullMapPatrol;

        /**
         * A missing file, an unreadable file or a bad value all give autoSkillId 0, because every
         * exception is swallowed. The stream is closed in finally even when load fails.
         */
        static Settings load() {
            Settings settings = new Settings();
            Properties properties = new Properties();
            File file = configFile();
            if (!file.isFile()) {
                return settings;
            }
            FileInputStream input = null;
            try {
                input = new FileInputStream(file);
                properties.load(input);
                settings.autoSkillId = positive(properties.getProperty("autoSkillId"));
            } catch (Throwable ignored) {
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Throwable ignored) {
                    }
                }
            }
            return settings;
        }

        /**
         * Overwrites the file with the single autoSkillId key. Exceptions reach the caller, which
         * turns them into an error text.
         */
        void save() throws Exception {
            Properties properties = new Properties();
            properties.setProperty("autoSkillId", String.valueOf(autoSkillId));
            FileOutputStream output = null;
            try {
                output = new FileOutputStream(configFile());
                properties.store(output, "Anying local auto-hang settings");
            } finally {
                if (output != null) {
                    output.close();
                }
            }
        }

        /**
         * parseInt throws on null or non-numeric text, which maps to 0; negative numbers are
         * clamped to 0.
         */
        private static int positive(String value) {
            try {
                return Math.max(0, Integer.parseInt(value));
            } catch (Throwable ignored) {
                return 0;
            }
        }
    }

    /**
     * running, status and preserveManualMovementOnStop are volatile because static methods on
     * other threads write or read them. The remaining fields are used mostly from the worker
     * thread.
     */
    private static final class Worker implements Runnable {
        /**
         * With the 350 ms sleep between ticks, an attempt at t blocks the tick near t+350, so
         * casts happen at most about every other tick.
         */
        private static final long AUTO_SKILL_INTERVAL_MS = 600L;
        private final Object gameRoot;
        private final Settings settings;
        private volatile boolean running = true;
        private volatile String status = "\u6b63\u5728\u542f\u52a8";
        private Thread thread;
        private Object controller;
        private Object mapToken;
        private int mapId;
        private long lastStatusUpdate;
        private long lastSkillAttempt;
        private volatile boolean preserveManualMovementOnStop;
        private boolean ownPatrolMovement;
        private int patrolX;
        private int patrolY;
        private int lastPatrolPlayerX;
        private int lastPatrolPlayerY;
        private int patrolStalledTicks;
        private int patrolSeed;
        private int errorCount;

        Worker(Object gameRoot, Settings settings) {
            this.gameRoot = gameRoot;
            this.settings = settings;
        }

        void prepare() throws Exception {
            controller = call(gameRoot, "getScene");
            Object player = call(gameRoot, "getPlayer");
            // Fails unless controller and player exist and the player's hp is above 0.
            if (controller == null || player == null || publicInt(player, "hp") <= 0) {
                throw new IllegalStateException("\u5f53\u524d\u6ca1\u6709\u53ef\u64cd\u4f5c\u7684\u89d2\u8272");
            }
            Class owner = controller.getClass();
            // Fields walkGrid and mapId are captured so safetyCheck can tell when the map changed.
            mapToken = privateField(owner, "walkGrid").get(controller);
            mapId = privateField(owner, "mapId").getInt(controller);
            if (mapToken == null) {
                throw new IllegalStateException("\u5730\u56fe\u8fd8\u6ca1\u6709\u52a0\u8f7d\u5b8c\u6210");
            }
            // Seeds the patrol generator from the map id and the player's cell; the int arithmetic
            // wraps on overflow.
            patrolSeed = mapId * 1103515245
                    + publicInt(player, "cellX") * 31 + publicInt(player, "cellY");
            // The worker starts with no target and targetMode 0. The write holds the game root's
            // monitor, like every other controller write.
            synchronized (gameRoot) {
                privateField(owner, "target").set(controller, null);
                privateField(owner, "targetMode").setInt(controller, 0);
            }
        }

        /**
         * A daemon thread, so a worker left running does not keep the JVM alive.
         */
        void start() {
            thread = new Thread(this, "Anying-AutoHang");
            thread.setDaemon(true);
            thread.start();
        }

        /**
         * Called from other threads. running goes false first, so the guarded setters inside
         * synchronized blocks stop writing. Clearing under the same lock cannot then be undone by
         * a setTarget already in progress.
         */
        void stop(String reason) {
            running = false;
            clearTargetAndAction();
            if (thread != null) {
                thread.interrupt();
            }
            // When the interrupt ends the loop, run() has no stopReason and uses this status
            // instead. externalStop stays false, so the user gets no chat message.
            status = reason;
        }

        /**
         * Turning patrol off also cancels any movement the worker itself started.
         */
        void setFullMapPatrol(boolean enabled) {
            settings.fullMapPatrol = enabled;
            if (!enabled) {
                cancelPatrolMovement();
            }
        }

        void stopForManualClick() {
            // The flag is set before running goes false so that run(), once it leaves its loop,
            // sees it and keeps the player's own movement instead of resetting targetMode.
            preserveManualMovementOnStop = true;
            status = "\u6302\u673a\u5df2\u505c\u6b62";
            running = false;
            ownPatrolMovement = false;
            // Only the target is cleared; targetMode stays whatever the player's click set.
            clearTargetPreservingAction();
            if (thread != null) {
                thread.interrupt();
            }
        }

        @Override
        public void run() {
            String stopReason = null;
            boolean externalStop = false;
            // Each tick runs the safety check first, then one round of targeting. A successful
            // tick resets the error count, so only four consecutive failures stop the worker.
            // Example: three failures followed by a success start the count again from 0.
            while (running) {
                try {
                    String fault = safetyCheck();
                    if (fault != null) {
                        stopReason = fault;
                        externalStop = true;
                        break;
                    }
                    tick();
                    errorCount = 0;
                    Thread.sleep(350L);
                } catch (InterruptedException ignored) {
                    break;
                } catch (Throwable ignored) {
                    errorCount++;
                    if (errorCount >= 4) {
                        stopReason = "\u8fde\u63a5\u6216\u5730\u56fe\u72b6\u6001\u5f02\u5e38\uff0c\u6302\u673a\u5df2\u505c\u6b62";
                        externalStop = true;
                        break;
                    }
                    // Waits longer after a failure before retrying; an interrupt during either
                    // sleep ends the loop quietly.
                    try {
                        Thread.sleep(600L);
                    } catch (InterruptedException ignoredAgain) {
                        break;
                    }
                }
            }
            // Set again because the loop can also end through a fault, an error limit or an
            // interrupt, not only through a stop() call.
            running = false;
            if (preserveManualMovementOnStop) {
                clearTargetPreservingAction();
            } else {
                clearTargetAndAction();
            }
            // stop() or stopForManualClick() stored their reason in status, so a loop ended by
            // interrupt reports that text.
            if (stopReason == null) {
                stopReason = status == null ? "\u6302\u673a\u5df2\u505c\u6b62" : status;
            }
            workerStopped(this, stopReason, externalStop);
        }

        /**
         * Returns a stop reason, or null when it is safe to continue. Checks run in order: missing
         * scene or player, then the server's private running flag, then map identity, then hp.
         * Reflection errors propagate to run(), where they count toward the error limit.
         */
        private String safetyCheck() throws Exception {
            Object currentController = call(gameRoot, "getScene");
            Object player = call(gameRoot, "getPlayer");
            if (currentController == null || player == null) {
                return "\u89d2\u8272\u5df2\u79bb\u7ebf\uff0c\u6302\u673a\u5df2\u505c\u6b62";
            }
            Object connection = call(gameRoot, "getServer");
            if (connection == null || !privateField(connection.getClass(), "running").getBoolean(connection)) {
                return "\u8fde\u63a5\u5df2\u65ad\u5f00\uff0c\u6302\u673a\u5df2\u505c\u6b62";
            }
            // The controller, the walkGrid (compared by identity) and mapId must all match the
            // values captured in prepare().
            if (currentController != controller
                    || privateField(controller.getClass(), "walkGrid").get(controller) != mapToken
                    || privateField(controller.getClass(), "mapId").getInt(controller) != mapId) {
                return MAP_SWITCH_REASON;
            }
            if (publicInt(player, "hp") <= 0) {
                return "\u89d2\u8272\u5df2\u6b7b\u4ea1\uff0c\u6302\u673a\u5df2\u505c\u6b62";
            }
            return null;
        }

        private void tick() throws Exception {
            if (!running) {
                return;
            }
            Object player = call(gameRoot, "getPlayer");
            int playerX = publicInt(player, "cellX");
            int playerY = publicInt(player, "cellY");
            Field modeField = privateField(controller.getClass(), "targetMode");
            // A mode-6 movement whose destination is not the worker's own patrol cell is
            // cancelled, and the patrol flag is dropped.
            if (modeField.getInt(controller) == 6 && !isOwnPatrolDestination()) {
                ownPatrolMovement = false;
                cancelControllerMovement();
            }
            // The current target is kept while it is living and within the radius of the player's
            // cell. Otherwise it is cleared and the nearest candidate is searched.
            Object monster = currentTarget();
            if (!isLivingMonster(monster) || !targetWithinRadius(monster, playerX, playerY)) {
                clearTarget();
                monster = findNearestMonster(playerX, playerY);
                // Re-checked because stop() may run on another thread during the search.
                if (!running) {
                    return;
                }
                if (monster != null) {
                    setTarget(monster);
                }
            }
            // With no monster in range, any movement the worker started itself is cancelled.
            if (monster != null) {
                ownPatrolMovement = false;
                ensureAttackMode();
                castAutoSkill();
            } else {
                cancelPatrolMovement();
            }
            // The status text is refreshed on every tick, but publishStatus passes it on at most
            // once every 900 ms.
            status = "\u6302\u673a\u4e2d";
            publishStatus();
        }

        private Object currentTarget() throws Exception {
            return privateField(controller.getClass(), "target").get(controller);
        }

        /**
         * Scans the controller's monsters list through reflected size() and get(int). Only living
         * monsters inside the square radius qualify. Among those, the smallest squared Euclidean
         * distance wins, and the strict < keeps the earlier index on a tie.
         */
        private Object findNearestMonster(int playerX, int playerY) throws Exception {
            Object monsters = privateField(controller.getClass(), "monsters").get(controller);
            java.lang.reflect.Method count = monsters.getClass().getMethod("size");
            java.lang.reflect.Method getter = monsters.getClass()
                    .getMethod("get", new Class[]{Integer.TYPE});
            int size = ((Integer) count.invoke(monsters)).intValue();
            Object best = null;
            long bestDistance = Long.MAX_VALUE;
            for (int i = 0; i < size; i++) {
                Object candidate = getter.invoke(monsters, new Object[]{Integer.valueOf(i)});
                if (!isLivingMonster(candidate)) {
                    continue;
                }
                Object position = call(candidate, "getInfo");
                int x = publicInt(position, "cellX");
                int y = publicInt(position, "cellY");
                if (!AutoHang.targetWithinRadius(playerX, playerY, x, y)) {
                    continue;
                }
                // Longs keep the squares from overflowing. Example: from (0,0), a monster at (5,0)
                // has squared distance 25 and beats one at (4,4) with 32, even though its
                // Chebyshev distance is larger.
                long dx = (long) x - playerX;
                long dy = (long) y - playerY;
                long distance = dx * dx + dy * dy;
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = candidate;
                }
            }
            return best;
        }

        /**
         * Any failure counts as out of range, which makes tick() drop the target and search again.
         */
        private boolean targetWithinRadius(Object monster, int playerX, int playerY) {
            try {
                Object position = call(monster, "getInfo");
                return AutoHang.targetWithinRadius(
                        playerX, playerY,
                        publicInt(position, "cellX"), publicInt(position, "cellY"));
            } catch (Throwable ignored) {
                return false;
            }
        }

        private void setTarget(Object monster) throws Exception {
            synchronized (gameRoot) {
                // Checked under the lock, so a stop() that has already cleared the target is never
                // overwritten with a new one.
                if (!running) {
                    return;
                }
                privateField(controller.getClass(), "target").set(controller, monster);
                privateField(controller.getClass(), "targetMode").setInt(controller, 1);
            }
        }

        /**
         * Only mode 0 is promoted to 1; any other mode the controller is in is left alone.
         */
        private void ensureAttackMode() throws Exception {
            synchronized (gameRoot) {
                if (!running) {
                    return;
                }
                Field modeField = privateField(controller.getClass(), "targetMode");
                if (modeField.getInt(controller) == 0) {
                    modeField.setInt(controller, 1);
                }
            }
        }

        private void castAutoSkill() throws Exception {
            if (!running) {
                return;
            }
            int skillId = settings.autoSkillId;
            long now = System.currentTimeMillis();
            // Returns early when no skill is configured (id 0) or when under 600 ms have passed
            // since the last cast.
            if (skillId <= 0 || now - lastSkillAttempt < AUTO_SKILL_INTERVAL_MS) {
                return;
            }
            Field modeField = privateField(controller.getClass(), "targetMode");
            int mode = modeField.getInt(controller);
            // No skill is cast while targetMode is 3 or 6.
            if (mode == 3 || mode == 6) {
                return;
            }
            // A skill that cannot be resolved or is not ready is skipped without touching
            // lastSkillAttempt, so it is checked again on the next tick.
            Object skill = AutoHang.nativeResolveSkill(gameRoot, skillId);
            if (!AutoHang.nativeSkillReady(skill, now)) {
                return;
            }
            // The Skill type is loaded from the game root's loader so that getMethod can match the
            // castSkill(Skill) signature, which must be public.
            Class skillType = Class.forName(
                    "app.equipment.Skill", false, gameRoot.getClass().getClassLoader());
            java.lang.reflect.Method cast = controller.getClass().getMethod("castSkill", new Class[]{skillType});
            synchronized (gameRoot) {
                if (!running) {
                    return;
                }
                cast.invoke(controller, new Object[]{skill});
            }
            // Updated only after castSkill was actually invoked.
            lastSkillAttempt = now;
        }

        /**
         * While the worker's own mode-6 move is active, reaching the chosen cell finishes it. Each
         * tick spent on the same cell counts as stalled, and any movement resets the counter. Only
         * a finished or stalled move leads on to choosing a new cell.
         */
        private void patrol(int playerX, int playerY, int mode) throws Exception {
            if (ownPatrolMovement && mode == 6) {
                if (playerX == patrolX && playerY == patrolY) {
                    finishPatrolMovement();
                    return;
                }
                if (playerX == lastPatrolPlayerX && playerY == lastPatrolPlayerY) {
                    patrolStalledTicks++;
                } else {
                    lastPatrolPlayerX = playerX;
                    lastPatrolPlayerY = playerY;
                    patrolStalledTicks = 0;
                }
                // Give up on a stalled patrol move after 12 ticks and pick a new cell.
                if (patrolStalledTicks < 12) {
                    return;
                }
                finishPatrolMovement();
            }

            int point = choosePatrolCoordinate(playerX, playerY);
            if (point < 0) {
                return;
            }
            // Decodes the packed result: the low 16 bits go to patrolX and the high bits to
            // patrolY. Example: 40 | (25 << 16) = 1638440 decodes back to 40 and 25.
            patrolX = point & 0xffff;
            patrolY = point >>> 16;
            lastPatrolPlayerX = playerX;
            lastPatrolPlayerY = playerY;
            patrolStalledTicks = 0;
            ownPatrolMovement = true;
            synchronized (gameRoot) {
                controller.getClass().getMethod("moveTowardCell",
                        new Class[]{Integer.TYPE, Integer.TYPE})
                        .invoke(controller, new Object[]{
                                Integer.valueOf(patrolX), Integer.valueOf(patrolY)});
            }
        }

        /**
         * Draws cells from the walk grid's private cells array with a linear congruential step, up
         * to 512 tries. Border indexes 0 and length-1 are never drawn. Example: an outer length of
         * 50 gives 1 + n % 48, so indexes 1 to 48. Returns -1 when nothing qualifies.
         */
        private int choosePatrolCoordinate(int playerX, int playerY) throws Exception {
            Object passability = privateField(mapToken.getClass(), "cells").get(mapToken);
            int columns = Array.getLength(passability);
            // At least three outer entries are needed for a non-border index, and the modulo would
            // divide by zero at exactly two.
            if (columns <= 2) {
                return -1;
            }
            java.lang.reflect.Method walkable = mapToken.getClass()
                    .getMethod("isWalkable", new Class[]{Integer.TYPE, Integer.TYPE});
            for (int attempt = 0; attempt < 512; attempt++) {
                patrolSeed = patrolSeed * 1103515245 + 12345;
                int column = 1 + positive(patrolSeed) % (columns - 2);
                int rows = Array.getLength(Array.get(passability, column));
                if (rows <= 2) {
                    continue;
                }
                patrolSeed = patrolSeed * 1103515245 + 12345;
                int row = 1 + positive(patrolSeed) % (rows - 2);
                // A cell qualifies only when its Chebyshev distance is 10 or more, computed as
                // shown, and isWalkable accepts it. Both indexes must stay below 65536 for the
                // packing to decode back correctly.
                int distance = Math.max(Math.abs(row - playerX), Math.abs(column - playerY));
                if (distance >= 10
                        && ((Boolean) walkable.invoke(mapToken, new Object[]{
                                Integer.valueOf(row), Integer.valueOf(column)}))
                                .booleanValue()) {
                    return row | (column << 16);
                }
            }
            return -1;
        }

        /**
         * Math.abs(Integer.MIN_VALUE) is still negative, so that single value maps to 0, which
         * keeps the modulo results non-negative.
         */
        private static int positive(int value) {
            return value == Integer.MIN_VALUE ? 0 : Math.abs(value);
        }

        /**
         * The move counts as the worker's own only if the patrol flag is set and the controller's
         * destination cell equals the stored patrol cell.
         */
        private boolean isOwnPatrolDestination() throws Exception {
            if (!ownPatrolMovement) {
                return false;
            }
            int destinationX = privateField(controller.getClass(), "targetCellX").getInt(controller);
            int destinationY = privateField(controller.getClass(), "targetCellY").getInt(controller);
            return destinationX == patrolX && destinationY == patrolY;
        }

        /**
         * Only mode 6 is reset to 0, so a mode the controller moved to in the meantime survives.
         */
        private void finishPatrolMovement() throws Exception {
            synchronized (gameRoot) {
                Field modeField = privateField(controller.getClass(), "targetMode");
                if (modeField.getInt(controller) == 6) {
                    modeField.setInt(controller, 0);
                }
            }
            ownPatrolMovement = false;
            patrolStalledTicks = 0;
        }

        /**
         * Errors are swallowed because this runs during cleanup and inside tick(), where it must
         * not abort anything.
         */
        private void cancelControllerMovement() {
            try {
                synchronized (gameRoot) {
                    Field modeField = privateField(controller.getClass(), "targetMode");
                    if (modeField.getInt(controller) == 6) {
                        modeField.setInt(controller, 0);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * The controller is touched only when the current movement was started by the worker; the
         * patrol state is reset either way.
         */
        private void cancelPatrolMovement() {
            if (ownPatrolMovement) {
                cancelControllerMovement();
            }
            ownPatrolMovement = false;
            patrolStalledTicks = 0;
        }

        /**
         * lastStatusUpdate starts at 0, so the first call always publishes. After that the dialog
         * is updated at most once every 900 ms.
         */
        private void publishStatus() {
            if (!running) {
                return;
            }
            long now = System.currentTimeMillis();
            if (now - lastStatusUpdate >= 900L) {
                lastStatusUpdate = now;
                updateDialog(gameRoot, status, true);
            }
        }

        /**
         * Used when the current target has died or left the radius, just before a new search.
         */
        private void clearTarget() {
            try {
                synchronized (gameRoot) {
                    privateField(controller.getClass(), "target").set(controller, null);
                    Field modeField = privateField(controller.getClass(), "targetMode");
                    // targetMode is reset only from 1, so a mode the worker did not set, such as a
                    // movement, is kept.
                    if (modeField.getInt(controller) == 1) {
                        modeField.setInt(controller, 0);
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Used on the manual-click path, where the player's own movement mode must survive.
         */
        private void clearTargetPreservingAction() {
            try {
                synchronized (gameRoot) {
                    privateField(controller.getClass(), "target").set(controller, null);
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Used by stop() and by run() on exit. Errors are swallowed so that cleanup always reaches
         * the end.
         */
        private void clearTargetAndAction() {
            try {
                synchronized (gameRoot) {
                    privateField(controller.getClass(), "target").set(controller, null);
                    // Unlike clearTarget, this resets targetMode to 0 whatever its current value.
                    privateField(controller.getClass(), "targetMode").setInt(controller, 0);
                }
            } catch (Throwable ignored) {
            }
            // Cleared outside the try, so the patrol flag is dropped even when the reflection
            // calls above fail.
            ownPatrolMovement = false;
        }
    }
}
