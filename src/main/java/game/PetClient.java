/*
 * Routes incoming pet network messages, keeps per-root pet state, and mirrors the deployed pet in
 * the game scene as a rendered monster. handle first offers each message to a chain of other
 * feature handlers, then decodes pet list, attack, position, hurt and lifecycle messages into a
 * State kept per root object, plus static token and skill caches that are filled on request.
 * Outgoing requests build a PacketBuffer and go through sendPacket, which reaches the network by
 * reflection on the root. The first pet list starts a daemon thread that runs syncWorldPet every
 * 450 ms to spawn, refresh or remove the pet's visual and to play queued attacks. Every call that
 * changes the scene's entities holds the root's monitor.
 */
package game;

import app.ui.ResourceLoader;
import app.ui.Sprite;
import app.util.PacketBuffer;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public final class PetClient {
    public static final String SIX_SKILL_MARKER = "ANYING_PET_SIX_SKILLS";
    /**
     * Number of skill slots read per pet and per token; it also sizes the skill arrays in PetData
     * and TokenData, so changing it changes the wire layout both readers expect.
     */
    public static final int SKILL_SLOTS = 6;

    public static final int SKILL_SCORE = 500;
    /**
     * Message ids shared with the server. handle routes by the ranges DEPLOY..RELEASE and
     * TOKEN_DETAIL..SKILL_DETAIL, so renumbering any id inside or next to those ranges changes
     * which messages are consumed.
     */
    public static final int LIST = 1901;
    public static final int DEPLOY = 1902;
    public static final int RECALL = 1903;
    public static final int RENAME = 1904;
    public static final int ALLOCATE = 1905;
    public static final int RELEASE = 1906;
    public static final int ADMIN_ADD = 1907;
    public static final int ATTACK = 1908;
    public static final int HURT = 1911;
    public static final int POSITION = 1912;
    public static final int SET_MODE = 1913;
    public static final int SET_LOCKED = 1914;
    /**
     * All ids from 1915 to 1921 go to handleLifecycle, including HATCH_CONFIRM and
     * CONTRACT_CONFIRM, which that method accepts without doing anything.
     */
    public static final int TOKEN_DETAIL = 1915;
    public static final int HATCH_PROMPT = 1916;
    public static final int HATCH_CONFIRM = 1917;
    public static final int PET_RESULT = 1918;
    public static final int CONTRACT_PROMPT = 1919;
    public static final int CONTRACT_CONFIRM = 1920;
    public static final int SKILL_DETAIL = 1921;
    /**
     * Lies outside both routed ranges, so an incoming 1927 makes handle return false.
     */
    public static final int TOKEN_RELEASE = 1927;

    /**
     * Per-root State keyed by the root object, with weak keys. It is a synchronized map, and
     * state() and rootForHero also lock on it to make get-or-create and key iteration atomic.
     */
    private static final Map STATES = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Token details by token id, filled from TOKEN_DETAIL, CONTRACT_PROMPT and PET_RESULT replies;
     * nothing in this class removes entries.
     */
    private static final Map TOKEN_CACHE = Collections.synchronizedMap(new HashMap());
    /**
     * Token ids whose detail request has been sent but not answered; it blocks duplicate requests
     * until the reply arrives or the send fails.
     */
    private static final Set TOKEN_REQUESTED = Collections.synchronizedSet(new HashSet());
    /**
     * Skill details by skill root id; a not-found reply stores a placeholder here, so a missing
     * skill is not asked for again.
     */
    private static final Map SKILL_CACHE = Collections.synchronizedMap(new HashMap());
    private static final Set SKILL_REQUESTED = Collections.synchronizedSet(new HashSet());
    /**
     * Monster id given to the pet's visual. isPetMonster, removeEntity and updateUnitPosition all
     * find the pet by this id, so a real monster carrying the same id would be treated as the pet.
     */
    private static final int PET_RENDER_ID = 59999001;

    private static final int PET_SEARCH_RADIUS = 7;
    private static final int OWNER_JUMP_DISTANCE = 3;
    private static final int PET_MAX_OWNER_DISTANCE = 8;



    /**
     * Set once the aura sprite has been installed; after that ensurePetAura returns at once.
     */
    private static volatile boolean petAuraLoaded;

    /**
     * Earliest time in milliseconds for the next aura load attempt after a failed one.
     */
    private static volatile long nextPetAuraLoad;
    /**
     * Root seen most recently by handle or sendPacket; rootForHero checks it before scanning
     * STATES.
     */
    private static volatile Object activeGameRoot;

    private PetClient() {
    }

    /**
     * Returns true when the message was consumed. Delegated handlers are asked first and in a
     * fixed order, so any of them can claim a protocol id before the pet cases below see it. Each
     * pet case catches every Throwable, prints it and still returns true, so a malformed payload
     * is dropped rather than passed on.
     */
    public static boolean handle(Object root, int protocol, Object payload) {
        if (PetAscensionClient.observe(root, protocol, payload)) {
            return true;
        }
        if (RangerVolleyClient.handle(root, protocol, payload)) {
            return true;
        }
        if (ChatEquipmentLinkClient.handle(root, protocol, payload)) {
            return true;
        }

        if (RecyclePanel.handle(root, protocol, payload)) {
            return true;
        }
        if (JarPanel.handle(root, protocol, payload)) {

            return true;
        }
        if (ConsignmentPanel.handle(root, protocol, payload)) {
            return true;
        }
        if (RewardPanel.handle(root, protocol, payload)) {
            return true;
        }
        if (CollectionPanel.handle(root, protocol, payload)) {
            return true;
        }
        if (ScoreClient.handle(root, protocol, payload)) {
            return true;
        }
        if (RiftEntryClient.handle(root, protocol, payload)) {
            return true;
        }
        if (RiftProgressClient.handle(protocol, payload)) {
            return true;
        }


        // Messages taken by the handlers above return before this point, so they never update
        // activeGameRoot.
        rememberRoot(root);

        if (PetTeachingPanel.handle(root, protocol, payload)) {
            return true;
        }


        if (PlayerProfileClient.handle(root, protocol, payload)) {
            return true;
        }


        if (PhysicalAttackTimingClient.handleNetwork(protocol, payload)) {
            return true;
        }

        if (MailClient.handle(root, protocol, payload)) {
            return true;
        }
        if (GemClient.handle(root, protocol, payload)) {
            return true;
        }

        if (WingClient.handle(root, protocol, payload)) {
            return true;
        }
        // The attack is queued and played at once if the visual exists; otherwise the worker plays
        // it on a later tick.
        if (protocol == ATTACK) {
            try {
                queueServerAttack(state(root), (PacketBuffer) payload);
            } catch (Throwable error) {
                error.printStackTrace();
            }
            return true;
        }
        if (protocol == POSITION) {
            try {
                applyServerPosition(state(root), (PacketBuffer) payload);
            } catch (Throwable error) {
                error.printStackTrace();
            }
            return true;
        }
        if (protocol == HURT) {
            try {
                applyServerHurt(state(root), (PacketBuffer) payload);
                // The panel is refreshed after the hurt is applied so it shows the new life value.
                notifyPanel(root);
            } catch (Throwable error) {
                error.printStackTrace();
            }
            return true;
        }
        if (protocol >= TOKEN_DETAIL && protocol <= SKILL_DETAIL) {
            try {
                handleLifecycle(root, protocol, (PacketBuffer) payload);
            } catch (Throwable error) {
                error.printStackTrace();
            }
            return true;
        }
        // Ids other than LIST are claimed without action when they fall in 1902..1906; any other
        // id returns false so the caller can handle it elsewhere.
        if (protocol != LIST) {
            return protocol >= DEPLOY && protocol <= RELEASE;
        }
        try {
            final State state = state(root);
            PacketBuffer packet = (PacketBuffer) payload;
            // The list is rebuilt from scratch on each LIST message; pets missing from the message
            // disappear from the state.
            int count = packet.readByte();
            ArrayList pets = new ArrayList();
            for (int index = 0; index < count; index++) {
                pets.add(readPet(packet));
            }
            // The field is replaced rather than mutated, so a reader of the volatile field sees
            // either the whole old list or the whole new one.
            state.pets = pets;
            state.active = findActive(pets);
            // A stored server position is only kept if it belongs to the current active pet;
            // otherwise the next spawn places the pet beside its owner instead.
            if (state.active == null || state.serverPositionPetId != state.active.id) {
                state.serverPositionKnown = false;
            }


            notifyPanel(root);

            // Only the first LIST message for a root starts the worker; later ones see
            // workerStarted and return.
            ensureWorker(state);
        } catch (Throwable error) {
            error.printStackTrace();
        }
        return true;
    }

    /**
     * A null packet is replaced by an empty PacketBuffer in sendPacket.
     */
    public static void requestList(Object root) {
        send(root, LIST, null);
    }

    public static void deploy(Object root, int petId) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(petId);
        send(root, DEPLOY, packet);
    }

    public static void recall(Object root) {
        send(root, RECALL, null);
    }

    /**
     * A null name is sent as an empty string.
     */
    public static void rename(Object root, int petId, String name) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(petId);
        packet.writeString(name == null ? "" : name);
        send(root, RENAME, packet);
    }

    public static void allocate(Object root, int petId, int stat) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(petId);
        packet.writeInt(stat);
        send(root, ALLOCATE, packet);
    }

    public static void release(Object root, int petId) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(petId);
        send(root, RELEASE, packet);
    }

    /**
     * Unlike the other request senders, this one reports a failed send, showing a fixed notice
     * with color 0xFFFF0000.
     */
    public static void releaseToken(Object root, int tokenId, int inventoryIndex, int expectedIndex) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(tokenId);
        packet.writeByte(inventoryIndex);
        packet.writeByte(expectedIndex);
        if (!send(root, TOKEN_RELEASE, packet)) {
            showNativeMessage(root, "放生请求发送失败，请稍后重试", 0xFFFF0000);
        }
    }

    public static void setMode(Object root, int petId, int mode) {

        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(petId);
        packet.writeInt(mode);
        send(root, SET_MODE, packet);
    }

    public static void setLocked(Object root, int petId, boolean locked) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(petId);
        // The flag is sent as an int, 1 for locked and 0 otherwise.
        packet.writeInt(locked ? 1 : 0);
        send(root, SET_LOCKED, packet);
    }

    /**
     * Skips the request when root is null, the id is not positive, the token is already cached, or
     * a request is in flight (add returns false). Two calls before the reply send one packet. A
     * failed send removes the id so a later call can retry. A not-found reply leaves no cache
     * entry, so the next call asks again.
     */
    public static void requestTokenDetail(Object root, int tokenId) {
        Integer key = new Integer(tokenId);
        if (root == null || tokenId <= 0 || TOKEN_CACHE.containsKey(key) || !TOKEN_REQUESTED.add(key)) {
            return;
        }
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(tokenId);
        if (!send(root, TOKEN_DETAIL, packet)) {
            TOKEN_REQUESTED.remove(key);
        }
    }

    /**
     * Returns null until a TOKEN_DETAIL, CONTRACT_PROMPT or PET_RESULT reply has cached this id.
     */
    public static TokenData token(int tokenId) {
        return (TokenData) TOKEN_CACHE.get(new Integer(tokenId));
    }

    /**
     * Same guard as requestTokenDetail, but not-found replies are cached as placeholders, so each
     * skill root is fetched at most once after a reply arrives.
     */
    public static void requestSkillDetail(Object root, int skillRoot) {
        Integer key = new Integer(skillRoot);
        if (root == null || skillRoot <= 0 || SKILL_CACHE.containsKey(key) || !SKILL_REQUESTED.add(key)) {
            return;
        }
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(skillRoot);
        if (!send(root, SKILL_DETAIL, packet)) {
            SKILL_REQUESTED.remove(key);
        }
    }

    /**
     * Checks the last remembered root first, then scans a snapshot of STATES keys under the map
     * lock and remembers the match. Only roots that already have a State can be found; otherwise
     * the result is null.
     */
    public static Object rootForHero(Object hero) {
        if (hero == null) {
            return null;
        }
        Object current = activeGameRoot;
        if (rootOwnsHero(current, hero)) {
            return current;
        }
        synchronized (STATES) {
            Object[] keys = STATES.keySet().toArray();
            for (int index = 0; index < keys.length; index++) {
                if (rootOwnsHero(keys[index], hero)) {
                    activeGameRoot = keys[index];
                    return keys[index];
                }
            }
        }
        return null;
    }

    public static SkillData skillDetail(int skillRoot) {
        return (SkillData) SKILL_CACHE.get(new Integer(skillRoot));
    }

    /**
     * The template id is written as a single byte.
     */
    public static void adminAddPet(Object root, String name, int templateId) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeString(name == null ? "" : name);
        packet.writeByte(templateId);
        send(root, ADMIN_ADD, packet);
    }

    /**
     * Returns a copy, so callers may change it without touching the state. Unlike state(), this
     * does not create a State; a root with none gets the shared immutable empty list.
     */
    public static List pets(Object root) {
        State state = (State) STATES.get(root);
        return state == null || state.pets == null ? Collections.EMPTY_LIST : new ArrayList(state.pets);
    }

    /**
     * Compares the id of the monster's getInfo result with PET_RENDER_ID. Any reflection failure,
     * including a null monster, gives false.
     */
    public static boolean isPetMonster(Object monster) {
        try {
            return publicInt(call(monster, "getInfo"), "id") == PET_RENDER_ID;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Reads each message's fields in the server's write order. Caches are updated on the calling
     * thread, and panels are only touched through EventQueue.invokeLater so Swing work runs on the
     * event thread.
     */
    private static void handleLifecycle(final Object root, int protocol, PacketBuffer packet) {
        if (protocol == SKILL_DETAIL) {
            final int requestedId = packet.readInt();
            boolean found = packet.readByte() != 0;
            // The in-flight mark is cleared whether or not the skill was found.
            SKILL_REQUESTED.remove(new Integer(requestedId));
            if (found) {
                SkillData skill = new SkillData();
                skill.id = requestedId;
                skill.name = packet.readString();
                skill.level = packet.readShort();
                skill.experience = packet.readInt();
                skill.maxExperience = packet.readInt();
                skill.requiredLevel = packet.readByte();
                skill.manaCost = packet.readShort();
                skill.selfCoolTime = packet.readInt();
                skill.description = packet.readString();
                SKILL_CACHE.put(new Integer(skill.id), skill);
            } else {
                // A not-found reply caches a placeholder whose numeric fields stay 0, which also
                // stops requestSkillDetail from asking again.
                SkillData skill = new SkillData();
                skill.id = requestedId;
                skill.name = "未知技能";
                skill.description = "该技能暂不可用";
                SKILL_CACHE.put(new Integer(requestedId), skill);

            }
            // PetPanel is told in both cases so it can redraw with the detail or the placeholder.
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    PetPanel.skillDetailChanged(root, requestedId);
                }
            });
            return;
        }
        if (protocol == TOKEN_DETAIL) {
            int tokenId = packet.readInt();
            boolean found = packet.readByte() != 0;
            // A not-found token is not cached, so requestTokenDetail may send for it again.
            TOKEN_REQUESTED.remove(new Integer(tokenId));
            if (found) {
                TokenData token = readToken(packet);
                TOKEN_CACHE.put(new Integer(token.id), token);
            }
            return;
        }
        if (protocol == HATCH_PROMPT) {
            // The slot is read as a byte and the incubator id and nonce as ints; all three go
            // unchanged to the hatch panel.
            final int incubatorSlot = packet.readByte();
            final int incubatorId = packet.readInt();
            final int nonce = packet.readInt();
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    PetHatchPanel.show(root, incubatorSlot, incubatorId, nonce);
                }
            });
            return;
        }
        if (protocol == CONTRACT_PROMPT) {
            final int slot = packet.readByte();
            final int goodsId = packet.readInt();
            final TokenData token = readToken(packet);
            // The token is cached before the panel opens, so token(id) already returns it while
            // the panel is showing.
            TOKEN_CACHE.put(new Integer(token.id), token);
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    PetContractPanel.show(root, token, slot, goodsId);
                }
            });
            return;
        }
        if (protocol == PET_RESULT) {
            // The layout is a success byte, a message, a token-present byte and, only when that
            // byte is non-zero, a full token.
            final boolean success = packet.readByte() != 0;
            final String message = packet.readString();
            boolean token = packet.readByte() != 0;
            final TokenData data = token ? readToken(packet) : null;
            if (data != null) {
                TOKEN_CACHE.put(new Integer(data.id), data);
            }


            EventQueue.invokeLater(new Runnable() {
                public void run() {
                    // The hatch panel is told first in every case; a result with a token opens the
                    // result panel, otherwise the message is shown with 0xFF00FF00 on success and
                    // 0xFFFF0000 on failure.
                    PetHatchPanel.resultReceived(root);
                    if (data != null) {
                        PetHatchResultPanel.show(root, success, message, data);
                    } else {
                        showNativeMessage(root, message, success ? 0xFF00FF00 : 0xFFFF0000);
                    }
                }
            });
        }
    }

    /**
     * Field widths are int, byte, int, byte, byte in this order and must match what the server
     * reads; the send result is not reported.
     */
    static void confirmHatch(Object root, int tokenId, int slot, int learnSkillIndex,
                             int replaceSkillIndex, int skillLearn) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(tokenId);
        packet.writeByte(slot);
        packet.writeInt(learnSkillIndex);
        packet.writeByte(replaceSkillIndex);
        packet.writeByte(skillLearn);
        send(root, HATCH_CONFIRM, packet);
    }

    /**
     * The slot is written as an int here, although CONTRACT_PROMPT delivered it as a byte.
     */
    static void confirmContract(Object root, int slot, int choice) {
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(slot);
        packet.writeByte(choice);
        send(root, CONTRACT_CONFIRM, packet);
    }

    /**
     * Calls show(String, int) on the root's getNotifier result by reflection; any failure is
     * printed and otherwise ignored.
     */
    private static void showNativeMessage(Object root, String message, int color) {
        try {
            Object hero = call(root, "getNotifier");
            hero.getClass().getMethod("show", new Class[]{String.class, int.class})
                    .invoke(hero, new Object[]{message, new Integer(color)});
        } catch (Throwable error) {
            error.printStackTrace();
        }
    }

    /**
     * Reads a token in the server's order. The quality score is passed through
     * PetScore.adjustQualityScore right after being read, before the quality byte. Each of the six
     * skill slots then reads a root id, a skill id and a name.
     */
    private static TokenData readToken(PacketBuffer packet) {
        TokenData token = new TokenData();
        token.id = packet.readInt();
        token.templateId = packet.readInt();
        token.goodsId = packet.readInt();
        token.name = packet.readString();
        token.qualityScore = packet.readInt();
        token.qualityScore = PetScore.adjustQualityScore(token.templateId, token.qualityScore);
        token.quality = packet.readByte();
        token.growth = packet.readInt();
        token.attackApt = packet.readShort();
        token.defenseApt = packet.readShort();
        token.lifeApt = packet.readShort();
        token.manaApt = packet.readShort();
        token.speedApt = packet.readShort();
        for (int index = 0; index < SKILL_SLOTS; index++) {
            token.skillRoots[index] = packet.readInt();
            token.skillIds[index] = packet.readInt();
            token.skillNames[index] = packet.readString();
        }
        return token;
    }

    /**
     * Joins the non-empty skill names with '、', so names {"A", "", null, "B", ...} give "A、B", and
     * falls back to a fixed text when none remain. The result has four lines: name, quality and
     * score; growth, attack and defense; life, mana and speed; birth skills. The score shown comes
     * from displayScore with the token's skill roots.
     */
    public static String formatToken(TokenData token) {
        StringBuffer skills = new StringBuffer();
        for (int index = 0; index < token.skillNames.length; index++) {
            if (token.skillNames[index] != null && token.skillNames[index].length() > 0) {
                if (skills.length() > 0) {
                    skills.append('、');
                }
                skills.append(token.skillNames[index]);
            }
        }
        if (skills.length() == 0) {
            skills.append("无");
        }
        return "【" + token.name + "】  " + qualityName(token.quality)
                + "（评分 " + displayScore(token.qualityScore, token.skillRoots) + "）\n"
                + "成长 " + token.growth + "  攻击 " + token.attackApt
                + "  防御 " + token.defenseApt + "\n"
                + "生命 " + token.lifeApt + "  法力 " + token.manaApt
                + "  速度 " + token.speedApt + "\n"
                + "出生技能：" + skills.toString();
    }

    /**
     * Quality 0 to 5 selects one of six names; any other value, such as -1 or 6, gives a fixed
     * fallback name.
     */
    static String qualityName(int quality) {
        String[] names = {"普通", "精品", "卓越", "完美", "神品", "传说"};
        return quality >= 0 && quality < names.length ? names[quality] : "未知";
    }

    public static int displayScore(int baseScore, int[] skillRoots) {
        return PetScore.displayScore(baseScore, skillRoots);
    }

    /**
     * Reads one pet entry in the server's order; every field must be read even if unused, or all
     * later pets in the list would be misaligned. Each of the six skill slots reads an id, a name
     * and an icon byte.
     */
    private static PetData readPet(PacketBuffer packet) {
        PetData pet = new PetData();
        pet.slot = packet.readByte();
        pet.id = packet.readInt();
        pet.templateId = packet.readInt();
        pet.name = packet.readString();
        pet.level = packet.readShort();
        pet.exp = packet.readInt();
        pet.expMax = packet.readInt();
        pet.active = packet.readByte() != 0;
        pet.growth = packet.readInt();
        pet.attackApt = packet.readShort();
        pet.defenseApt = packet.readShort();
        pet.lifeApt = packet.readShort();
        pet.manaApt = packet.readShort();
        pet.speedApt = packet.readShort();
        pet.constitution = packet.readShort();
        pet.strength = packet.readShort();
        pet.magic = packet.readShort();
        pet.endurance = packet.readShort();
        pet.agility = packet.readShort();
        pet.unassigned = packet.readShort();
        pet.life = packet.readInt();
        pet.maxLife = packet.readInt();
        pet.mana = packet.readInt();
        pet.maxMana = packet.readInt();
        pet.restSeconds = packet.readInt();
        pet.image = packet.readByte();
        pet.flyerType = packet.readByte();
        pet.quality = packet.readByte();
        pet.qualityScore = packet.readInt();
        // The raw score is replaced by the template-adjusted one, the same way readToken does it.
        pet.qualityScore = PetScore.adjustQualityScore(pet.templateId, pet.qualityScore);
        pet.mode = packet.readByte();
        pet.locked = packet.readByte() != 0;
        pet.archetype = packet.readByte();
        pet.attackRange = packet.readShort();
        pet.maxLevel = packet.readShort();
        pet.physicalMin = packet.readInt();
        pet.physicalMax = packet.readInt();
        pet.magicMin = packet.readInt();
        pet.magicMax = packet.readInt();
        pet.physicalDefense = packet.readInt();
        pet.magicDefense = packet.readInt();
        for (int index = 0; index < SKILL_SLOTS; index++) {
            pet.skillIds[index] = packet.readInt();
            pet.skillNames[index] = packet.readString();
            pet.skillIcons[index] = packet.readByte();
        }
        return pet;
    }

    /**
     * Returns the first pet flagged active, or null when none is, which syncWorldPet treats as
     * nothing to show.
     */
    private static PetData findActive(List pets) {
        for (int index = 0; index < pets.size(); index++) {
            PetData pet = (PetData) pets.get(index);
            if (pet.active) {
                return pet;
            }
        }
        return null;
    }

    /**
     * Get-or-create under the map lock, so two threads asking for the same root share one State.
     */
    private static State state(Object root) {
        synchronized (STATES) {
            State state = (State) STATES.get(root);
            if (state == null) {
                state = new State(root);
                STATES.put(root, state);
            }
            return state;
        }
    }

    /**
     * Starts one worker per State. It calls syncWorldPet, then sleeps 450 ms, forever. It is a
     * daemon so it does not keep the JVM alive. An error is printed only when its class and
     * message differ from the last printed one, so a repeating failure prints once until the next
     * successful spawn clears lastVisualError.
     */
    private static void ensureWorker(final State state) {
        if (state.workerStarted) {
            return;
        }
        state.workerStarted = true;
        Thread worker = new Thread(new Runnable() {
            public void run() {
                while (true) {
                    try {
                        syncWorldPet(state);
                    } catch (Throwable error) {
                        String signature = error.getClass().getName() + ":" + String.valueOf(error.getMessage());
                        if (!signature.equals(state.lastVisualError)) {
                            state.lastVisualError = signature;
                            error.printStackTrace();
                        }
                    }
                    try {
                        // Interruption is ignored and the loop simply goes on.
                        Thread.sleep(450L);
                    } catch (InterruptedException error) {
                    }
                }
            }
        }, "anying-pet-visual");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Does nothing without a scene and player. No active pet, or one with restSeconds above 0,
     * removes the visual. A new scene, a missing visual, a visual no longer in the scene's monster
     * list, a different pet id or a changed sprite respawns it. Otherwise it records the hero's
     * cell, refreshes the visual's fields and life, and plays a queued attack.
     */
    private static void syncWorldPet(State state) throws Exception {

        PetLoginVisualReset.beforeWorldSync(state);
        Object controller = call(state.root, "getScene");
        Object hero = call(state.root, "getPlayer");
        if (controller == null || hero == null) {
            return;
        }
        PetData active = state.active;
        if (active == null || active.restSeconds > 0) {
            removeVisual(state);
            return;
        }
        ensurePetAura();
        int heroX = publicInt(hero, "cellX");
        int heroY = publicInt(hero, "cellY");
        if (state.controller != controller || state.visualData == null || !visualRegistered(controller, state.visualData)) {
            spawnVisualBesideOwner(state, controller, active, heroX, heroY);
            return;
        }
        if (state.visualPetId != active.id || publicInt(state.visualData, "spriteId") != active.image) {
            spawnVisualBesideOwner(state, controller, active, heroX, heroY);
            return;
        }
        state.lastHeroX = heroX;
        state.lastHeroY = heroY;
        state.heroPositionKnown = true;
        updateVisualData(state.visualData, active);
        syncRendererLife(controller, active.life);
        if (playPendingAttack(state, controller)) {
            return;
        }


    }

    /**
     * Steps one cell from the owner toward the pet. If both share a cell it steps left, or right
     * when the owner is at x 0. Coordinates are clamped to 0, and a clamp that lands on the owner
     * moves right. Owner (5,3) with pet (4,3) gives (4,3); owner (0,0) with pet (-1,0) clamps to
     * (0,0) and becomes (1,0).
     */
    private static int[] besideOwner(int ownerX, int ownerY, int petX, int petY) {
        int directionX = sign(petX - ownerX);
        int directionY = sign(petY - ownerY);
        if (directionX == 0 && directionY == 0) {
            directionX = ownerX > 0 ? -1 : 1;
        }
        int targetX = Math.max(0, ownerX + directionX);
        int targetY = Math.max(0, ownerY + directionY);
        if (targetX == ownerX && targetY == ownerY) {
            targetX = ownerX + 1;
        }
        return new int[]{targetX, targetY};
    }

    /**
     * Removes any old visual first. It uses the server position when one is known, else the cell
     * beside the owner; with the pet passed as heroX - 1 that is the cell to the left, or (1, y)
     * when the hero is at x 0. addEntity is found by name, one parameter and a compatible type,
     * and is called under the root lock.
     */
    private static void spawnVisualBesideOwner(State state, Object controller, PetData active,
                                               int heroX, int heroY) throws Exception {
        removeVisual(state);
        int[] target = besideOwner(heroX, heroY, heroX - 1, heroY);
        int petX = state.serverPositionKnown ? state.x : target[0];
        int petY = state.serverPositionKnown ? state.y : target[1];
        state.controller = controller;
        state.visualData = createMonsterData(active, petX, petY);
        Method method = findMethod(controller.getClass(), "addEntity", 1, state.visualData.getClass());
        synchronized (state.root) {
            method.invoke(controller, new Object[]{state.visualData});
        }
        state.visualPetId = active.id;
        // Clearing the last error lets the worker print a failure again after a successful
        // respawn.
        state.lastVisualError = null;
        state.visualAttackUntil = 0L;
        state.x = petX;
        state.y = petY;
        state.lastHeroX = heroX;
        state.lastHeroY = heroY;
        state.heroPositionKnown = true;
    }

    private static void moveVisual(State state, Object controller, int targetX, int targetY) throws Exception {
        // Default move duration of 350 ms.
        moveVisual(state, controller, targetX, targetY, 350);
    }

    /**
     * Animates from the stored cell to the target with a duration of at least 1, then stores the
     * target, so the next move starts where this one ended.
     */
    private static void moveVisual(State state, Object controller, int targetX, int targetY, int durationMillis) throws Exception {
        Method method = controller.getClass().getMethod("updateUnitPosition",
                new Class[]{int.class, int.class, int.class, int.class, int.class, int.class});
        synchronized (state.root) {
            method.invoke(controller, new Object[]{new Integer(PET_RENDER_ID), new Integer(state.x),
                    new Integer(state.y), new Integer(targetX), new Integer(targetY),
                    new Integer(Math.max(1, durationMillis))});
        }
        state.x = targetX;
        state.y = targetY;
    }

    /**
     * Returns the living non-pet monster closest to the origin by Chebyshev distance (larger of
     * the x and y gaps) within radius. The strict comparison keeps the earlier monster on a tie,
     * so two at distance 3 give the first. Returns null if none qualifies.
     */
    private static Object nearestMonster(Object controller, int originX, int originY, int radius) throws Exception {
        Object renderList = field(controller, "monsters");
        Method sizeMethod = renderList.getClass().getMethod("size");
        Method getMethod = renderList.getClass().getMethod("get", new Class[]{int.class});
        int size = ((Integer) sizeMethod.invoke(renderList)).intValue();
        Object bestTarget = null;
        int bestDistance = Integer.MAX_VALUE;
        for (int index = 0; index < size; index++) {
            Object monster = getMethod.invoke(renderList, new Object[]{new Integer(index)});
            if (monster == null || isPetMonster(monster)) {
                continue;
            }
            Object monsterData = call(monster, "getInfo");
            if (publicInt(monsterData, "hp") <= 0) {
                continue;
            }
            int monsterX = publicInt(monsterData, "cellX");
            int monsterY = publicInt(monsterData, "cellY");
            int distance = Math.max(Math.abs(monsterX - originX), Math.abs(monsterY - originY));
            if (distance <= radius && distance < bestDistance) {
                bestTarget = monster;
                bestDistance = distance;
            }
        }
        return bestTarget;
    }

    /**
     * Matches by identity with our data object, so a scene entry holding a different but equal
     * data object does not count and leads to a respawn.
     */
    private static boolean visualRegistered(Object controller, Object visualData) throws Exception {
        if (controller == null || visualData == null) {
            return false;
        }
        Object renderList = field(controller, "monsters");
        Method sizeMethod = renderList.getClass().getMethod("size");
        Method getMethod = renderList.getClass().getMethod("get", new Class[]{int.class});
        int size = ((Integer) sizeMethod.invoke(renderList)).intValue();
        for (int index = 0; index < size; index++) {
            Object renderer = getMethod.invoke(renderList, new Object[]{new Integer(index)});
            if (renderer != null && call(renderer, "getInfo") == visualData) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads target id, pet cell, target cell and duration (at least 1) under the state lock; a new
     * attack overwrites one not yet played. It then tries to play it at once on this thread when a
     * visual exists.
     */
    private static void queueServerAttack(State state, PacketBuffer packet) throws Exception {
        synchronized (state) {
            state.pendingTargetId = packet.readInt();
            state.pendingPetX = packet.readShort();
            state.pendingPetY = packet.readShort();
            state.pendingTargetX = packet.readShort();
            state.pendingTargetY = packet.readShort();
            state.pendingAttackDuration = Math.max(1, packet.readShort());
            state.hasPendingAttack = true;
        }


        Object controller = state.controller;
        if (controller != null && state.visualData != null) {
            playPendingAttack(state, controller);
        }
    }

    /**
     * Always records the position as known for this pet. Without a visual, or for a pet other than
     * the active one, it only stores the cell for the next spawn. Otherwise it animates there
     * using the speed value as duration, with 0 raised to 1 ms, and skips the call when the pet is
     * already there.
     */
    private static void applyServerPosition(State state, PacketBuffer packet) throws Exception {
        int petId = packet.readInt();
        int targetX = packet.readShort();
        int targetY = packet.readShort();
        int moveSpeed = Math.max(0, packet.readShort());
        state.serverPositionPetId = petId;
        state.serverPositionKnown = true;
        if (state.controller == null || state.visualData == null
                || (state.active != null && state.active.id != petId)) {
            state.x = targetX;
            state.y = targetY;
            return;
        }
        if (state.x != targetX || state.y != targetY) {
            moveVisual(state, state.controller, targetX, targetY, moveSpeed <= 0 ? 1 : moveSpeed);
        }
    }

    /**
     * The reported cell is adopted only when no position is known or it belongs to another pet;
     * otherwise the current cell stays. Life is clamped to at least 0 and max life to at least 1
     * on the active pet. With a visual, the cell and life are pushed to it and a damage number is
     * shown. A hard hit clears visualAttackUntil.
     */
    private static void applyServerHurt(State state, PacketBuffer packet) throws Exception {
        int petId = packet.readInt();
        int positionX = packet.readShort();
        int positionY = packet.readShort();
        int damage = packet.readInt();
        int life = packet.readInt();
        int maxLife = packet.readInt();
        boolean hardHit = packet.readByte() != 0;
        if (!state.serverPositionKnown || state.serverPositionPetId != petId) {
            state.serverPositionPetId = petId;
            state.serverPositionKnown = true;
            state.x = positionX;
            state.y = positionY;
        }
        if (state.active != null && state.active.id == petId) {
            state.active.life = Math.max(0, life);
            state.active.maxLife = Math.max(1, maxLife);
        }
        if (state.controller != null && state.visualData != null) {
            setPublicInt(state.visualData, "cellX", state.x);
            setPublicInt(state.visualData, "cellY", state.y);
            syncRendererLife(state.controller, life);
            showPetHurtNumber(state.controller, damage);
        }
        if (hardHit) {
            state.visualAttackUntil = 0L;
        }
    }

    /**
     * Copies the queued attack under the lock, then finds the first pet monster in the scene list.
     * Without one the attack stays queued and false is returned, so the worker retries each tick.
     * The facing from Step.directionTo is set on the visual and also passed to startAnim, which
     * runs under the root lock. The queue flag is cleared afterward.
     */
    private static boolean playPendingAttack(State state, Object controller) throws Exception {
        int targetId;
        int petX;
        int petY;
        int targetX;
        int targetY;
        int duration;
        synchronized (state) {
            if (!state.hasPendingAttack) {
                return false;
            }
            targetId = state.pendingTargetId;
            petX = state.pendingPetX;
            petY = state.pendingPetY;
            targetX = state.pendingTargetX;
            targetY = state.pendingTargetY;
            duration = state.pendingAttackDuration;
        }

        Object renderList = field(controller, "monsters");
        Method sizeMethod = renderList.getClass().getMethod("size");
        Method getMethod = renderList.getClass().getMethod("get", new Class[]{int.class});
        int size = ((Integer) sizeMethod.invoke(renderList)).intValue();
        for (int index = 0; index < size; index++) {
            Object monster = getMethod.invoke(renderList, new Object[]{new Integer(index)});
            if (!isPetMonster(monster)) {
                continue;
            }
            // With no server position the attack message's own pet cell is used.
            if (!state.serverPositionKnown) {
                state.x = petX;
                state.y = petY;
            }
            setPublicInt(state.visualData, "cellX", state.x);
            setPublicInt(state.visualData, "cellY", state.y);
            Class orderType = Class.forName("app.model.Step", true, PetClient.class.getClassLoader());
            Object attackOrder = orderType.getMethod("directionTo", new Class[]{int.class, int.class, int.class, int.class})
                    .invoke(null, new Object[]{new Integer(state.x), new Integer(state.y),
                    new Integer(targetX), new Integer(targetY)});
            setPublicInt(state.visualData, "facing", ((Integer) attackOrder).intValue());
            int soundId = 2;
            Method playMethod = monster.getClass().getMethod("startAnim", new Class[]{int.class, int.class, int.class,
                    int.class, int.class, int.class, int.class});
            synchronized (state.root) {
                playMethod.invoke(monster, new Object[]{new Integer(soundId), new Integer(state.x), new Integer(state.y),
                        new Integer(state.x), new Integer(state.y), attackOrder, new Integer(duration)});
            }
            synchronized (state) {
                state.hasPendingAttack = false;
                // Records when the attack animation ends, now plus its duration.
                state.visualAttackUntil = System.currentTimeMillis() + duration;
            }
            return true;
        }
        return false;
    }

    /**
     * Builds the scene data by reflection with the pet render id, the given cell, sprite,
     * projectile and category 6, then fills the remaining fields through updateVisualData.
     */
    private static Object createMonsterData(PetData pet, int x, int y) throws Exception {
        Class type = Class.forName("app.model.PetVisualData", true, PetClient.class.getClassLoader());
        Object data = type.newInstance();
        setPublicInt(data, "id", PET_RENDER_ID);
        setPublicObject(data, "name", "" + pet.name);
        setPublicInt(data, "cellX", x);
        setPublicInt(data, "cellY", y);
        setPublicInt(data, "spriteId", pet.image);
        setPublicInt(data, "projectileId", pet.flyerType);
        setPublicInt(data, "category", 6);
        updateVisualData(data, pet);
        return data;
    }

    /**
     * Hp and max hp are clamped to at least 1, so the visual keeps a positive value even at 0
     * life. PetAscensionClient runs last and can override anything set here.
     */
    private static void updateVisualData(Object data, PetData pet) throws Exception {
        setPublicObject(data, "name", "" + pet.name);
        setPublicInt(data, "spriteId", pet.image);
        setPublicInt(data, "projectileId", pet.flyerType);
        setPublicInt(data, "quality", pet.quality);
        setPublicInt(data, "hp", Math.max(1, pet.life));
        setPublicInt(data, "maxHp", Math.max(1, pet.maxLife));
        setPublicInt(data, "level", pet.level);

        PetAscensionClient.applyVisualData(data, pet.id);
    }

    /**
     * Updates only the first pet monster found; life is clamped to at least 0 here, unlike the
     * visual data's hp.
     */
    private static void syncRendererLife(Object controller, int life) throws Exception {
        Object renderList = field(controller, "monsters");
        Method sizeMethod = renderList.getClass().getMethod("size");
        Method getMethod = renderList.getClass().getMethod("get", new Class[]{int.class});
        int size = ((Integer) sizeMethod.invoke(renderList)).intValue();
        for (int index = 0; index < size; index++) {
            Object monster = getMethod.invoke(renderList, new Object[]{new Integer(index)});
            if (!isPetMonster(monster)) {
                continue;
            }
            monster.getClass().getMethod("setBaseValue", new Class[]{int.class})
                    .invoke(monster, new Object[]{new Integer(Math.max(0, life))});
            return;
        }
    }

    /**
     * Non-positive damage shows nothing; otherwise the number is added on the first pet monster
     * found.
     */
    private static void showPetHurtNumber(Object controller, int damage) throws Exception {
        if (controller == null || damage <= 0) {
            return;
        }
        Object renderList = field(controller, "monsters");
        Method sizeMethod = renderList.getClass().getMethod("size");
        Method getMethod = renderList.getClass().getMethod("get", new Class[]{int.class});
        int size = ((Integer) sizeMethod.invoke(renderList)).intValue();
        for (int index = 0; index < size; index++) {
            Object monster = getMethod.invoke(renderList, new Object[]{new Integer(index)});
            if (!isPetMonster(monster)) {
                continue;
            }
            monster.getClass().getMethod("addFloatingNumber", new Class[]{int.class, int.class, int.class})
                    .invoke(monster, new Object[]{new Integer(0), new Integer(damage), new Integer(0)});
            return;
        }
    }

    /**
     * Checks the flag and retry time without a lock, then checks the flag again under the class
     * lock. A null sprite or any error schedules the next attempt 2000 ms later, so a failure at
     * time t skips every call until t + 2000. Success stores the sprite in the static petAura
     * field of MonsterSprite.
     */
    private static void ensurePetAura() {
        long now = System.currentTimeMillis();
        if (petAuraLoaded || now < nextPetAuraLoad) {
            return;
        }
        synchronized (PetClient.class) {
            if (petAuraLoaded) {
                return;
            }
            try {
                ResourceLoader.DEFAULT.addArchive("pak/effect.zip");
                Sprite aura = ResourceLoader.DEFAULT.load("image/effect/pet_aura.img", true);
                if (aura != null) {
                    Class type = Class.forName("app.sprite.MonsterSprite", true, PetClient.class.getClassLoader());
                    type.getField("petAura").set(null, aura);
                    petAuraLoaded = true;
                    return;
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
            nextPetAuraLoad = now + 2000L;
        }
    }

    /**
     * Removal errors are ignored and the fields are reset anyway. The pet cell and server position
     * are kept, so a later spawn can reuse them.
     */
    private static void removeVisual(State state) {
        if (state.controller != null && state.visualData != null) {
            try {
                Method method = state.controller.getClass().getMethod("removeEntity", new Class[]{int.class});
                synchronized (state.root) {
                    method.invoke(state.controller, new Object[]{new Integer(PET_RENDER_ID)});
                }
            } catch (Throwable ignored) {
            }
        }

        state.controller = null;
        state.visualData = null;
        state.visualPetId = 0;
        state.heroPositionKnown = false;
    }

    private static void rememberRoot(Object root) {
        if (root != null) {
            activeGameRoot = root;
        }
    }

    /**
     * True only when the root's getPlayer returns this exact hero object; a reflection failure
     * gives false.
     */
    private static boolean rootOwnsHero(Object root, Object hero) {
        if (root == null || hero == null) {
            return false;
        }
        try {
            return call(root, "getPlayer") == hero;
        } catch (Throwable error) {
            return false;
        }
    }

    /**
     * Returns whether the packet was handed off. If the server object or a superclass declares a
     * connection field, the packet is wrapped in an AppMessage and counts as sent only when send
     * returns Boolean.TRUE. Otherwise sendPacket(int, PacketBuffer) is called, and a void return
     * counts as success. A null root, server or connection, or any error, gives false.
     */
    static boolean sendPacket(Object root, int protocol, PacketBuffer packet) {
        try {
            rememberRoot(root);
            if (root == null) {
                return false;
            }
            if (packet == null) {
                packet = new PacketBuffer();
            }
            Object channel = call(root, "getServer");
            if (channel == null) {
                return false;
            }
            Field field = declaredField(channel.getClass(), "connection");
            if (field != null) {
                field.setAccessible(true);
                Object connection = field.get(channel);
                if (connection == null) {
                    return false;
                }
                Class netPacket = Class.forName("app.net.AppMessage");
                Object builtPacket = netPacket.getConstructor(new Class[]{int.class, PacketBuffer.class})
                        .newInstance(new Object[]{new Integer(protocol), packet});
                Object result = connection.getClass().getMethod("send", new Class[]{netPacket})
                        .invoke(connection, new Object[]{builtPacket});
                return Boolean.TRUE.equals(result);
            }
            Method method = channel.getClass().getMethod("sendPacket", new Class[]{int.class, PacketBuffer.class});
            Object result = method.invoke(channel, new Object[]{new Integer(protocol), packet});
            return method.getReturnType() == boolean.class ? Boolean.TRUE.equals(result) : true;
        } catch (Throwable error) {
            error.printStackTrace();
            return false;
        }
    }

    /**
     * Walks up the superclasses and returns the first declared field with this name, or null.
     */
    private static Field declaredField(Class type, String name) {
        Class current = type;
        while (current != null) {
            try {
                return current.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    private static boolean send(Object root, int protocol, PacketBuffer packet) {
        return sendPacket(root, protocol, packet);
    }

    /**
     * Calls PetPanel.dataChanged by reflection so it works even when that method is not public. It
     * runs on the calling thread, and any failure is ignored silently.
     */
    private static void notifyPanel(Object root) {
        try {
            Class panel = Class.forName("game.PetPanel", true, PetClient.class.getClassLoader());
            Method method = panel.getDeclaredMethod("dataChanged", new Class[]{Object.class});
            method.setAccessible(true);
            method.invoke(null, new Object[]{root});
        } catch (Throwable ignored) {
        }
    }

    private static int sign(int value) {
        return value < 0 ? -1 : (value > 0 ? 1 : 0);
    }

    /**
     * Calls a public no-argument method; a null instance throws NullPointerException, which
     * callers catch.
     */
    private static Object call(Object instance, String methodName) throws Exception {
        return instance.getClass().getMethod(methodName).invoke(instance);
    }

    /**
     * Walks up the superclasses to read a field of any visibility, throwing NoSuchFieldException
     * when no class declares it.
     */
    private static Object field(Object instance, String fieldName) throws Exception {
        Class type = instance.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(instance);
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            }
        }
        throw new NoSuchFieldException(fieldName);
    }

    /**
     * Returns the first public method, inherited ones included, with this name, parameter count
     * and a first parameter that accepts the given type. getMethods has no fixed order, so if
     * several overloads match, which one is chosen is not defined.
     */
    private static Method findMethod(Class type, String name, int parameterCount, Class firstParameter)
            throws Exception {
        Method[] methods = type.getMethods();
        for (int index = 0; index < methods.length; index++) {
            Class[] parameters = methods[index].getParameterTypes();
            if (methods[index].getName().equals(name) && parameters.length == parameterCount
                    && parameters[0].isAssignableFrom(firstParameter)) {
                return methods[index];
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Uses getField, so only public fields, declared or inherited, are found.
     */
    private static int publicInt(Object instance, String fieldName) throws Exception {
        return instance.getClass().getField(fieldName).getInt(instance);
    }

    private static void setPublicInt(Object instance, String fieldName, int value) throws Exception {
        instance.getClass().getField(fieldName).setInt(instance, value);
    }

    private static void setPublicObject(Object instance, String fieldName, Object value) throws Exception {
        instance.getClass().getField(fieldName).set(instance, value);
    }

    /**
     * Pet data and visual state for one root, shared by the network thread and the worker. The
     * pending attack fields are guarded by the State's monitor; the other fields are not locked.
     */
    private static final class State {
        final Object root;
        volatile List pets = Collections.EMPTY_LIST;
        volatile PetData active;
        volatile boolean workerStarted;
        /**
         * Scene the visual was added to; a different scene on the next tick forces a respawn.
         */
        Object controller;
        Object visualData;
        int visualPetId;
        String lastVisualError;
        /**
         * Queued attack from the server; the flag stays set until playPendingAttack finds a pet
         * monster to animate.
         */
        boolean hasPendingAttack;
        int pendingTargetId;
        int pendingPetX;
        int pendingPetY;
        int pendingTargetX;
        int pendingTargetY;
        int pendingAttackDuration;
        /**
         * End time of the current attack animation in milliseconds, cleared on spawn and on a hard
         * hit.
         */
        long visualAttackUntil;
        /**
         * Pet cell as last drawn or reported; moves start from here.
         */
        int x;
        int y;
        int lastHeroX;
        int lastHeroY;
        boolean heroPositionKnown;
        /**
         * Whether x and y come from the server for serverPositionPetId rather than from placement
         * beside the owner.
         */
        boolean serverPositionKnown;
        int serverPositionPetId;


        State(Object root) {
            this.root = root;
        }
    }

    /**
     * One pet as read by readPet, field for field. The active pet's life and maxLife are also
     * updated by hurt messages.
     */
    public static final class PetData {
        public int slot;
        public int id;
        public int templateId;
        public String name;
        public int level;
        public int exp;
        public int expMax;
        public boolean active;
        public int growth;
        public int attackApt;
        public int defenseApt;
        public int lifeApt;
        public int manaApt;
        public int speedApt;
        public int constitution;
        public int strength;
        public int magic;
        public int endurance;
        public int agility;
        public int unassigned;
        public int life;
        public int maxLife;
        public int mana;
        public int maxMana;
        public int restSeconds;
        public int image;
        public int flyerType;
        public int quality;
        public int qualityScore;
        public int mode;
        public boolean locked;
        public int archetype;
        public int attackRange;
        public int maxLevel;
        public int physicalMin;
        public int physicalMax;
        public int magicMin;
        public int magicMax;
        public int physicalDefense;
        public int magicDefense;
        public int[] skillIds = new int[SKILL_SLOTS];
        public String[] skillNames = new String[SKILL_SLOTS];
        public int[] skillIcons = new int[SKILL_SLOTS];
    }

    /**
     * Token detail as read by readToken; the score is already adjusted by PetScore.
     */
    public static final class TokenData {
        public int id;
        public int templateId;
        public int goodsId;
        public String name;
        public int qualityScore;
        public int quality;
        public int growth;
        public int attackApt;
        public int defenseApt;
        public int lifeApt;
        public int manaApt;
        public int speedApt;
        public int[] skillRoots = new int[SKILL_SLOTS];
        public int[] skillIds = new int[SKILL_SLOTS];
        public String[] skillNames = new String[SKILL_SLOTS];
    }

    /**
     * Skill detail; a not-found placeholder sets only id, name and description.
     */
    public static final class SkillData {
        public int id;
        public String name;
        public int level;
        public int experience;
        public int maxExperience;
        public int requiredLevel;
        public int manaCost;
        public int selfCoolTime;
        public String description;
    }

    public static final String ANYING_SHADOW_RIFT_ENTRY_PANEL_V1 = "ANYING_SHADOW_RIFT_ENTRY_PANEL_V1";
    public static final String ANYING_ATTRIBUTE_SCORE_HOOK_V1 = "ANYING_ATTRIBUTE_SCORE_HOOK_V1";
    public static final String ANYING_COLLECTION_ENTRY_V1 = "ANYING_COLLECTION_ENTRY_V1";
    public static final String ANYING_REWARD_ENTRY_V1 = "ANYING_REWARD_ENTRY_V1";
    private static final String ANYING_CHAT_EQUIPMENT_LINK_CLIENT_PATCH_V1 = "ANYING_CHAT_EQUIPMENT_LINK_CLIENT_PATCH_V1";

    public static final String ANYING_PET_WORLD_NAME_NO_STAR_V1 = "ANYING_PET_WORLD_NAME_NO_STAR_V1";
    public static final String ANYING_PLAYER_COPY_REVIEW_V1 = "ANYING_PLAYER_COPY_REVIEW_V1";
    public static final String ANYING_RANGER_TRIPLE_SHOT_VISUAL_V1 = "ANYING_RANGER_TRIPLE_SHOT_VISUAL_V1";
    public static final String ANYING_PET_ASCENSION_CLIENT_HOOK_V1 = "ANYING_PET_ASCENSION_CLIENT_HOOK_V1";
    public static final String ANYING_PET_SKILL_TIER_SCORE_V1 = "ANYING_PET_SKILL_TIER_SCORE_V1";
    public static final String ANYING_PET_TEMPLATE_SCALE_SCORE_V2 = "ANYING_PET_TEMPLATE_SCALE_SCORE_V2";
}
