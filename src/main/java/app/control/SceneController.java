/*
 * Runs the client side of one map scene. Mouse clicks and menu commands set a target and a target
 * mode, and on each game-loop tick update turns them into a step, attack, skill, pickup or
 * gathering request to the server. Server messages arrive through the public add, remove, move,
 * damage and stat methods, which keep the entity lists and their scene sprites in step. enterScene
 * starts a thread that runs run to build a new scene, hero sprite and walk grid. The hero's own
 * walking is predicted one cell at a time: stepToward moves the hero and clears sceneReady, and
 * planning waits until moveSelfTo or teleportSelf set it again.
 */
package app.control;

import app.equipment.Armor;
import app.equipment.EquipmentItem;
import app.equipment.PlayerEquipment;
import app.equipment.Skill;
import app.equipment.TargetSkill;
import app.equipment.Weapon;
import app.model.Actor;
import app.model.Actor2;
import app.model.ClassNames;
import app.model.EffectInfo;
import app.model.FlaggedStep;
import app.model.GroundItem;
import app.model.Hero;
import app.model.Npc;
import app.model.PetVisualData;
import app.model.Step;
import app.model.WalkGrid;
import app.pathing.PathFinder;
import app.sprite.ActorSprite;
import app.sprite.CombatTag;
import app.sprite.FloatingNumber;
import app.sprite.GroundLootLabel;
import app.sprite.MonsterSprite;
import app.sprite.Nameplate;
import app.sprite.NpcSprite;
import app.sprite.SceneContext;
import app.sprite.SceneNode;
import app.sprite.SpriteEffect;
import app.sprite.TrailMarker;
import app.sprite.UnitSprite;

import app.ui.panel.ChannelManager;
import app.ui.panel.PlayerTable;
import app.ui.panel.Viewport;

import app.ui.ResourceLoader;
import app.ui.Sprite;

import app.util.AppletUtil;
import app.util.ObjectList;
import app.util.PacketBuffer;
import app.util.Table;

import game.AutoHang;
import game.GroundClickEffect;
import game.GroundLootBeam;
import game.MovementTiming;
import game.PhysicalAttackTimingClient;

import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * 游戏场景 - 处理输入、移动、NPC交互、技能释放，管理场景内所有实体
 */
public final class SceneController implements ActionListener, Runnable {

    private static final String ANYING_AUTO_HANG_MANUAL_GROUND_CLICK_HOOK_V1 =
        "ANYING_AUTO_HANG_MANUAL_GROUND_CLICK_HOOK_V1";
    private static final String ANYING_ATTACK_MOVE_INTERRUPT_V2 =
        "ANYING_ATTACK_MOVE_INTERRUPT_V2";
    /**
     * Set by moveUnit when an attack animation starts for the hero's own id. update clears it once
     * the hero leaves animation state 2, or stops the animation at once if a ground walk (mode 6)
     * was ordered meanwhile; applyMonsterDamage checks it for the same case.
     */
    private boolean anyingPhysicalAttackMotion;
    private static final String ANYING_GROUND_CLICK_EFFECT =
        "ANYING_GROUND_CLICK_EFFECT";
    private static final String ANYING_KILL_MOVE_PRESERVE_ACTIVE_STEP =
        "ANYING_KILL_MOVE_PRESERVE_ACTIVE_STEP";
    private static final String ANYING_KILL_MOVE_UNLOCK_CLIENT =
        "ANYING_KILL_MOVE_UNLOCK_CLIENT";
    /**
     * Static, so map block and layout files read once stay cached across every scene load of the
     * session. loadResource fills it, keyed by resource path, and stores only reads that returned
     * data.
     */
    private static final Table byteCache = new Table(1000);

    /**
     * Each menu is a pair of parallel arrays: the label at index i is shown and the key at the
     * same index comes back to actionPerformed as the action command. Both arrays of a pair must
     * keep the same length and order. This pair is the player menu for users with gmLevel 0.
     */
    private static final String[] playerMenuCnLabels = { "密语", "礼品聊天",
            "移动跟随", "邀请组队", "邀请交易", "加为好友", "设为仇人", "邀请加入公会",
            "察看装备" };

    private static final String[] playerMenuKeys = { "whisper", "giftChat",
            "followPlayer", "teamInvite", "tradeInvite", "addFriend",
            "addEnemy", "guildInvite", "viewPlayerEquipment" };

    /**
     * Player menu for gmLevel 1; openActionMenu uses the next pair above that level.
     */
    private static final String[] personalMenuCnLabels = { "密语", "礼品聊天",
            "跟随", "打开个人商店", "邀请交易", "加为好友", "察看装备", "踢下线", "禁止/允许移动",
            "禁止/允许战斗", "禁止/允许发言" };

    private static final String[] personalMenuKeys = { "whisper", "giftChat",
            "followPlayer", "openPersonalShop", "tradeInvite", "addFriend",
            "viewPlayerEquipment", "kickPlayer", "forbidPlayerMove",
            "forbidPlayerFight", "forbidPlayerChat" };

    private static final String[] personalGmMenuCnLabels = { "密语", "礼品聊天",
            "跟随", "打开个人商店", "邀请交易", "加为好友", "察看装备", "踢下线", "禁止/允许移动",
            "禁止/允许战斗", "禁止/允许聊天", "设置/取消GM权限" };

    private static final String[] personalGmMenuKeys = { "whisper",
            "giftChat", "followPlayer", "openPersonalShop", "tradeInvite",
            "addFriend", "viewPlayerEquipment", "kickPlayer", "forbidPlayerMove",
            "forbidPlayerFight", "forbidPlayerChat", "changeGMRight" };

    /**
     * Full monster menu, offered only above gmLevel 1; monsterBasicMenu pairs serve everyone else.
     */
    private static final String[] monsterMenuCnLabels = { "攻击", "查看信息",
            "杀死它", "删除它", "拉过来" };

    private static final String[] monsterMenuKeys = { "attackMonster",
            "viewMonsterInfo", "killMonster", "deleteMonster", "pullMonster" };

    private static final String[] npcMenuCnLabels = { "查看", "隐藏/显示", "拉过来",
            "删除它" };

    private static final String[] npcMenuKeys = { "viewNpc", "showNpc",
            "pullNpc", "deleteNpc" };

    private static final String[] monsterBasicMenuCnLabels = { "攻击", "查看信息" };

    private static final String[] monsterBasicMenuKeys = { "attackMonster",
            "viewMonsterInfo" };

    /**
     * Ground menus, shown when no target is set: this pair for gmLevel 0, the admin pair for
     * gmLevel 1 and the GM pair above that.
     */
    private static final String[] groundMenuCnLabels = { "地图信息", "操作指南",
            "切换战斗模式" };

    private static final String[] groundMenuKeys = { "mapInfo", "guide",
            "changeFightMode" };

    private static final String[] groundAdminMenuCnLabels = { "地图信息", "玩家列表",
            "清除物品", "清除特效" };

    private static final String[] groundAdminMenuKeys = { "mapInfo",
            "playerList", "clearGoods", "clearEffects" };

    private static final String[] groundGmMenuCnLabels = { "地图信息", "玩家列表",
            "清除物品", "清除特效", "查询参数", "设置参数" };

    private static final String[] groundGmMenuKeys = { "mapInfo", "playerList",
            "clearGoods", "clearEffects", "getConfig", "setConfig" };

    /**
     * Guild sign menus for a tag of the hero's own guild: the full pair for guild rank 2, the
     * basic pair for other ranks. Tags of other guilds get the guild pair.
     */
    private static final String[] signMenuCnLabels = { "查看信息", "生命提取",
            "生命捐献", "召集队员", "删除标志" };

    private static final String[] signMenuKeys = { "viewGuildInfo",
            "getLifeFromSign", "devoteLifeToSign", "gatherMembers", "deleteSign" };

    private static final String[] signBasicMenuCnLabels = { "查看信息", "生命提取",
            "生命捐献" };

    private static final String[] signBasicMenuKeys = { "viewGuildInfo",
            "getLifeFromSign", "devoteLifeToSign" };

    private static final String[] guildMenuCnLabels = { "查看信息", "设置敌对",
            "取消敌对", "公会宣战" };

    private static final String[] guildMenuKeys = { "viewGuildInfo",
            "setEnemyGuild", "cancelEnemyGuild", "announceGuildBattle" };

    /**
     * Owner of the server connection, panels, notifier and player data; onMouse synchronizes on
     * it.
     */
    private GameController host;

    /**
     * Taken from the host on each enterScene, so it is null until the first scene is entered.
     */
    private Viewport viewport;

    /**
     * Null from enterScene until the loader thread builds a new context; addEffect,
     * updateUnitPosition and update test for that and skip their work meanwhile.
     */
    private SceneContext world;

    /**
     * Sprites of other players, found by id through findHero, which resolves the hero's own id to
     * the hero field instead.
     */
    private ObjectList players;

    private ObjectList monsters;

    private ObjectList npcs;

    private ObjectList items;

    /**
     * Effects added through addEffect, kept so removeEntity and removeDistantEntities can
     * deactivate them by id or by distance.
     */
    private ObjectList effects;

    /**
     * Holds the CombatTag nodes addNpc creates for kind-6 entities; they block cells in
     * isPositionFree, take damage in applyNpcDamage and get the sign or guild menu.
     */
    private ObjectList heroSprites;

    /**
     * Nameplate nodes for kind-7 resources, looked up by actor id in moveUnitToGround.
     */
    private ObjectList resources;

    /**
     * The host's player record: the hero's cell, hp, equipment, guild and timing stats are read
     * and written here.
     */
    private Hero selfInfo;

    /**
     * Rebuilt by each run and bound to the host's player; null until the first load reaches that
     * point, which refreshSelf and setHeroHp test for.
     */
    private UnitSprite hero;

    /**
     * Starts at -1. run compares it with the value it began with and abandons its load when a
     * later enterScene changed it.
     */
    private int mapId;

    private String mapName;

    private WalkGrid walkGrid;

    private PathFinder pathFinder;

    /**
     * Half-width in cells of the square that isInSight accepts; set per scene by enterScene.
     */
    private int sightRange;

    /**
     * Cell the hero stood on before the latest predicted step; moveSelfTo uses it to work out
     * facing.
     */
    private int lastCellX;

    private int lastCellY;

    /**
     * False while a predicted step waits for the server; update plans nothing until moveSelfTo,
     * teleportSelf or the end of run set it again.
     */
    private boolean sceneReady;

    /**
     * True from a left press in the scene until the release, and update keeps stepping toward the
     * cell under the mouse meanwhile. NPC, resource and shop clicks clear it at once so one click
     * does not also start a walk.
     */
    private boolean shiftHeld;

    /**
     * Subject of the open action menu: openActionMenu sets it and actionPerformed reads it, then
     * clears it. Entity removal clears it too so a command does not act on a sprite that has left.
     */
    private SceneNode lastTarget;

    /**
     * Destination cell for target mode 6, set by a minimap or ground click or by moveTowardCell.
     */
    private int targetCellX;

    private int targetCellY;

    /**
     * 0, 1 or 2, stepped by cycleFightMode; setFightMode's banner names each value.
     */
    private int fightMode;

    /**
     * Entity the current mode acts on; update reads its pixel position to find the goal cell.
     */
    private SceneNode target;

    /**
     * 0 no goal (walks toward a held mouse), 1 attack, 2 follow, 3 cast pendingSkill, 4 pick up an
     * item target, 5 gather a resource target, 6 walk to targetCellX and targetCellY. update acts
     * on it each tick.
     */
    private int targetMode;

    /**
     * Skill queued by castSkill for mode 3; update sends it once the goal is in range.
     */
    private Skill pendingSkill;

    /**
     * Time, in the units passed to update, before which no further attack goes out; set to now
     * plus attackTime plus attackDelay after each attack or cast.
     */
    private long nextSkillTime;

    /**
     * Time before which update plans no step; set to now plus attackTime after a cast and reset to
     * 0 to allow walking at once.
     */
    private long nextMoveTime;

    /**
     * Lists start empty; mapId -1 lets the first enterScene count as a change. selfInfo comes from
     * the host here, so the host's player must exist before construction, and the server
     * connection is initialised as part of it.
     */
    public SceneController(GameController host) {
        this.players = new ObjectList(100);
        this.monsters = new ObjectList(100);
        this.npcs = new ObjectList(100);
        this.items = new ObjectList(100);
        this.effects = new ObjectList(100);
        this.heroSprites = new ObjectList(10);
        this.resources = new ObjectList(100);
        this.mapId = -1;
        this.mapName = "";
        this.host = host;
        this.selfInfo = host.getPlayer();
        this.pathFinder = new PathFinder();
        host.getServer().init();
    }

    public final SceneNode getTarget() {
        return this.target;
    }

    public final UnitSprite getHero() {
        return this.hero;
    }

    /**
     * Reports whether the hero may step onto a cell. With pathBlocking off every cell passes,
     * walls included; otherwise the walk grid must allow it and no living monster, other player or
     * tag may stand there.
     */
    public final boolean isPositionFree(int cx, int cy) {
        if (!this.selfInfo.pathBlocking) {
            return true;
        }
        if (!this.walkGrid.isWalkable(cx, cy)) {
            return false;
        }
        // Units with hp 0 or less do not block, so a dead unit's cell can be entered.
        MonsterSprite monNode;
        PetVisualData monData;
        for (int i = 0, n = this.monsters.size(); i < n; ++i)
            if ((monData = (monNode = (MonsterSprite) this.monsters.get(i))
                    .getData()).cellX == cx && monData.cellY == cy
                    && monData.hp > 0) {
                return false;
            }
        UnitSprite uNode;
        Actor of;
        for (int j = 0, m = this.players.size(); j < m; ++j)
            if ((of = (uNode = (UnitSprite) this.players.get(j))
                    .getInfo()).cellX == cx && of.cellY == cy && of.hp > 0) {
                return false;
            }
        CombatTag sNode;
        for (int i = 0, n = this.heroSprites.size(); i < n; ++i)
            if ((of = (sNode = (CombatTag) this.heroSprites.get(i))
                    .getInfo()).cellX == cx && of.cellY == cy
                    && of.hp > 0) {
                return false;
            }
        return true;
    }

    /**
     * Dispatches menu and dialog commands by their string. The subject is lastTarget, falling back
     * to the current target when no menu set one, and it is cleared at the end of every call.
     * Commands for units cast lastTarget to the sprite type their menu is built for, since
     * openActionMenu offers each key only for that type.
     */
    @Override
    public final void actionPerformed(ActionEvent e) {
        if (this.lastTarget == null)
            this.lastTarget = this.target;
        final String command;
        if ((command = e.getActionCommand())
                .equals("guide"))
            this.host.getNotifier().show(
                    "基本操作：按住鼠标使主角一直朝鼠标方向移动；点击NPC进行对话，点击怪物进行攻击；按回车键切换聊天。",
                    -1);
        else if (command.equals("mapInfo"))
            this.host.getContext().getMapPanel().setVisible(true);
        else if (command.equals("playerList")
                && this.selfInfo.gmLevel > 0) {
            final PlayerTable broadcastDialog;
            (broadcastDialog = this.host.getContext().getPlayerListPanel())
                    .refresh();
            broadcastDialog.setVisible(true);
        } else if (command.equals("attackPlayer")) {
            this.target = this.lastTarget;
            this.targetMode = 1;
        } else if (command.equals("followPlayer")) {
            this.target = this.lastTarget;
            this.targetMode = 2;
        } else if (command.equals("viewMonsterInfo")
                && this.lastTarget != null) {
            final MonsterSprite monNode = (MonsterSprite) this.lastTarget;
            this.host.getServer().sendDrop(
                    monNode.getData().id);
        } else if (command.equals("attackMonster")
                && this.lastTarget != null) {
            this.target = (ActorSprite) this.lastTarget;
            this.targetMode = 1;
        } else if (command.equals("lockMonster")
                && this.lastTarget != null)
            this.target = (ActorSprite) this.lastTarget;
        else if (command.equals("teamInvite")
                && this.lastTarget != null) {
            final UnitSprite uNode = (UnitSprite) this.lastTarget;
            this.host.getServer().sendTradeRequest(
                    uNode.getInfo().name);
        } else if (command.equals("tradeInvite")) {
            final UnitSprite uNode;
            final int id = (uNode = (UnitSprite) this.lastTarget)
                    .getInfo().id;
            // 272 (i32): the map range's requests that take an i32 name a unit by its id.
            this.host.getServer().sendGroupInvite(id);
        } else if (command.equals("whisper")
                && this.lastTarget != null) {
            final UnitSprite uNode = (UnitSprite) this.lastTarget;
            this.host.getContext().getWhisperPanel().open(uNode.getInfo().name);
        } else if (command.equals("relive"))
            this.host.getServer().sendPacket(525, null);
        else if (command.equals("guildInvite")) {
            if (this.selfInfo.guildName == null)
                this.host.getNotifier().show("你还没有公会",
                        -1);
            else if (this.selfInfo.guildRank >= 1
                    && this.selfInfo.guildRank <= 2) {
                final UnitSprite uNode = (UnitSprite) this.lastTarget;
                final ServerConnection conn = this.host
                        .getServer();
                final String name = uNode.getInfo().name;
                final PacketBuffer packet;
                (packet = new PacketBuffer(20)).writeString(name);
                conn.sendPacket(2569, packet);
            } else
                this.host.getNotifier().show("你没有邀请玩家的权限",
                        -1);
        } else if (command.equals("addFriend")) {
            final UnitSprite uNode;
            final String name = (uNode = (UnitSprite) this.lastTarget)
                    .getInfo().name;
            this.host.getContext().getFriendPanel()
                    .addFriend(name);
        } else if (command.equals("addEnemy")) {
            final UnitSprite uNode;
            final String name = (uNode = (UnitSprite) this.lastTarget)
                    .getInfo().name;
            this.host.getContext().getFriendPanel()
                    .addEnemy(name);
        } else if (command.equals("kickPlayer")) {
            final UnitSprite uNode;
            final String name = (uNode = (UnitSprite) this.lastTarget)
                    .getInfo().name;
            this.host.getServer().sendGuildKickName(name);
        } else if (command.equals("forbidPlayerChat")) {
            final UnitSprite uNode;
            final String name = (uNode = (UnitSprite) this.lastTarget)
                    .getInfo().name;
            this.host.getServer().sendGuildAccept(name);
        } else if (command.equals("forbidPlayerFight")) {
            final UnitSprite uNode;
            final String name = (uNode = (UnitSprite) this.lastTarget)
                    .getInfo().name;
            this.host.getServer().sendGuildReject(name);
        } else if (command.equals("forbidPlayerMove")) {
            final UnitSprite uNode;
            final String name = (uNode = (UnitSprite) this.lastTarget)
                    .getInfo().name;
            this.host.getServer().sendGuildApply(name);
        } else if (command.equals("forbidPlayerChat")) {
            final UnitSprite uNode;
            final String name = (uNode = (UnitSprite) this.lastTarget)
                    .getInfo().name;
            this.host.getServer().sendGuildAccept(name);
        } else if (command.equals("viewPlayerEquipment")) {
            final UnitSprite uNode = (UnitSprite) this.lastTarget;
            this.host.getServer().sendHeroSelect(
                    uNode.getInfo().id);
        } else if (command.equals("changeGMRight")) {
            final UnitSprite uNode = (UnitSprite) this.lastTarget;
            this.host.getServer().sendGuildVote(uNode.getInfo().name);
        } else if (command.equals("clearGoods"))
            this.host.getServer().sendPacket(2326, null);
        else if (command.equals("clearEffects"))
            this.host.getServer().sendPacket(2325, null);
        else if (command.equals("openPersonalShop"))
            this.host.getServer().sendTradeItem(
                    ((ActorSprite) this.lastTarget).getInfo().name);
        else if (command.equals("changeFightMode"))
            this.cycleFightMode();
        else if (command.equals("giftChat"))
            this.host.getContext().getGiftChatPanel()
                    .open(
                            ((ActorSprite) this.lastTarget).getInfo().name);
        else if (command.equals("killMonster")) {
            final int mid = ((MonsterSprite) this.lastTarget).getData().id;
            this.host.getServer().sendGuildMark(mid);
        } else if (command.equals("deleteMonster")) {
            final int did = ((MonsterSprite) this.lastTarget).getData().id;
            this.host.getServer().sendGuildRoll(did);
        } else if (command.equals("pullMonster")) {
            final int pid = ((MonsterSprite) this.lastTarget).getData().id;
            this.host.getServer().sendGuildTrade(pid);
        } else if (command.equals("getConfig"))
            this.host.getServer().sendPacket(2347, null);
        else if (command.equals("setConfig"))
            this.host.getNotifier().show(
                    "要设置场景参数，请在输入框输入指令\"/设置场景参数 参数名 参数值\"。关于参数名和参数值请在查询参数那里查看示例，如果任有疑问请联系开发人员。",
                    -256);
        else if (command.equals("viewNpc")) {
            final FlaggedStep npcData = ((NpcSprite) this.lastTarget)
                    .getData();
            this.host.getNotifier().show(
                    new StringBuilder("NPC[id=")
                            .append(npcData.id).append(";name=").append(npcData.name)
                            .append("]").toString(),
                    -16711681);
        } else if (command.equals("showNpc")) {
            final int id = ((NpcSprite) this.lastTarget).getData().id;
            final ServerConnection conn = this.host
                    .getServer();
            final PacketBuffer packet;
            (packet = new PacketBuffer(4)).writeInt(id);
            conn.sendPacket(2359, packet);
        } else if (command.equals("viewGuildInfo")) {
            final int id = ((CombatTag) this.lastTarget)
                    .getInfo().id - 50000000;
            this.host.getServer().sendGuildInfo(id);
        } else if (command.equals("getLifeFromSign"))
            this.host.getServer().sendPacket(1808, null);
        else if (command.equals("devoteLifeToSign"))
            this.host.getServer().sendPacket(1809, null);
        else if (command.equals("gatherMembers"))
            this.host.getServer().sendPacket(1810, null);
        else if (command.equals("deleteSign"))
            this.host
                    .getNotifier()
                    .showAction(
                            "删除公会标志会降低公会100点声望，确定吗？",
                            16777215, "yesDeleteSign", "", this);
        else if (command.equals("yesDeleteSign"))
            this.host.getServer().sendPacket(1807, null);
        else if (command.equals("setEnemyGuild")) {
            final int id = ((CombatTag) this.lastTarget)
                    .getInfo().id - 50000000;
            this.host.getServer().sendNamePoint(id);
        } else if (command.equals("cancelEnemyGuild")) {
            final int id = ((CombatTag) this.lastTarget)
                    .getInfo().id - 50000000;
            final ServerConnection conn = this.host
                    .getServer();
            final PacketBuffer packet;
            (packet = new PacketBuffer(4)).writeInt(id);
            conn.sendPacket(1806, packet);
        } else if (command.equals("conveyToGuildSign"))
            this.host.getServer().sendRefresh();
        else if (command.equals("announceGuildBattle"))
            if (this.selfInfo.guildName == null)
                this.host.getNotifier().show(
                        "你还没有公会，不能对该公会宣战！",
                        16711680);
            else if (this.selfInfo.guildRank != 2)
                this.host.getNotifier().show(
                        "你不是会长，不能对该公会宣战！",
                        16711680);
        this.lastTarget = null;
    }

    /**
     * Server and mode display are told only on a real change; the banner for modes 0 to 2 shows on
     * every call, so choosing the current mode just repeats it.
     */
    public final void setFightMode(int fightMode) {
        if (this.fightMode != fightMode) {
            this.fightMode = fightMode;
            this.host.getContext().showFightMode(fightMode);
            this.host.getServer().sendInt(this.fightMode);
        }
        switch (this.fightMode) {
        case 0:
            this.host.getMessages()
                    .showBanner("切换攻击模式为[和平模式]", -1627389952,
                            -16711921);
            break;
        case 1:
            this.host.getMessages()
                    .showBanner("切换攻击模式为[公会模式]", -1627389952,
                            -16711921);
            break;
        case 2:
            this.host.getMessages()
                    .showBanner("切换攻击模式为[PK模式]", -1627389952,
                            -16711921);
            break;
        default:
            break;
        }
    }

    /**
     * Steps 0 to 1 to 2 and back to 0, e.g. mode 2 gives (2 + 1) % 3 = 0.
     */
    public final void cycleFightMode() {
        this.setFightMode((this.fightMode + 1) % 3);
    }

    /**
     * Sends at most one pickup request per call. An item on the hero's own cell is taken whatever
     * its owner; otherwise the first item in list order within one cell on both axes that belongs
     * to the hero or has ownerId 0. E.g. hero at (10,10) and an item at (11,9) with ownerId 0
     * passes both tests.
     */
    public final void moveToNearbyGround() {
        int i, n;
        GroundLootLabel sNode;
        for (n = this.items.size(), i = 0; i < n; ++i) {
            final GroundItem node;
            if ((node = (sNode = (GroundLootLabel) this.items
                    .get(i)).getItem()).cellX == this.selfInfo.cellX
                    && node.cellY == this.selfInfo.cellY) {
                this.host.getServer().sendAddItem(
                        this.selfInfo.cellX, this.selfInfo.cellY);
                return;
            }
        }
        GroundItem node;
        for (i = 0; i < n; ++i)
            if (((node = (sNode = (GroundLootLabel) this.items
                    .get(i)).getItem()).ownerId == this.selfInfo.id || node.ownerId == 0)
                    && Math.abs(node.cellX - this.selfInfo.cellX) <= 1
                    && Math.abs(node.cellY
                            - this.selfInfo.cellY) <= 1) {
                this.host.getServer().sendAddItem(node.cellX,
                        node.cellY);
                return;
            }
    }

    /**
     * Reports whether there was a target. Only attack mode drops back to 0; other modes such as
     * follow keep their value with no target.
     */
    public final boolean clearTarget() {
        if (this.target != null) {
            this.target = null;
            if (this.targetMode == 1)
                this.targetMode = 0;
            return true;
        }
        return false;
    }

    /**
     * Queues the skill for update's mode 3 rather than casting here; hp 0 still passes the hp < 0
     * test. A kind-1 skill with no target takes the hovered actor other than the hero, which lets
     * update return to attacking it after the cast.
     */
    public final void castSkill(Skill pendingSkill) {
        if (this.selfInfo.hp < 0)
            return;

        if (this.target == null && pendingSkill.kind == 1) {
            final SceneNode sNode;
            if ((sNode = this.world.getHoverNode())
                    instanceof ActorSprite && sNode != this.hero)
                this.target = sNode;
        }
        this.targetMode = 3;
        this.pendingSkill = pendingSkill;
    }

    /**
     * Handles a press (event id 501, MOUSE_PRESSED) and a release (502, MOUSE_RELEASED) while
     * holding the host's lock. A left press picks what the hovered node means: NPC talk,
     * gathering, pickup, attack or a walk. A right press closes an open float menu, opens an
     * action menu or walks to a minimap cell. A right release on empty ground walks to the cell
     * under the mouse.
     */
    public final void onMouse(MouseEvent e) {
        synchronized (this.host) {
            if (e.getID() == 501) {
                // shiftHeld records the left button being down off the minimap; update uses it to
                // keep walking toward the mouse.
                this.shiftHeld = (e.getModifiers() & 16) != 0 && !this.viewport.isOverMiniMap(e.getX(), e.getY());
                SceneNode sNode;
                // While dead, with both the sprite's base value and own hp at 0 or less, a press
                // only offers the relive prompt, whose command returns to actionPerformed.
                if (this.hero.getBaseValue() <= 0
                        && this.selfInfo.hp <= 0) {
                    this.host
                            .getNotifier()
                            .showAction(
                                    "你被杀死了~~~如果回到主城复活，可以恢复所有生命，你确定吗？",
                                    -16711681, "relive", "", this);
                } else if (this.shiftHeld
                        && !this.host.getContext().getStallPanel()
                                .isActive()) {
                    this.targetMode = 0;
                    if ((sNode = this.world.getHoverNode()) != this.hero
                            && this.selfInfo.hp > 0) {
                        // Talking needs the hero standing still (state 0); the hero turns to face
                        // the NPC before the request.
                        if (sNode instanceof NpcSprite) {
                            if (this.hero.getState() == 0) {
                                final FlaggedStep npcData = ((NpcSprite) sNode)
                                        .getData();
                                this.hero.setDirection(Step
                                        .directionTo(this.selfInfo.cellX,
                                                this.selfInfo.cellY,
                                                npcData.cellX,
                                                npcData.cellY));
                                this.host.getServer()
                                        .sendNpcTalk(npcData.id);
                            }
                            this.shiftHeld = false;
                        } else if (sNode instanceof Nameplate) {
                            if (this.hero.getState() == 0) {
                                final Actor2 npcData2 = ((Nameplate) sNode)
                                        .getActor();
                                this.hero.setDirection(Step
                                        .directionTo(this.selfInfo.cellX,
                                                this.selfInfo.cellY,
                                                npcData2.cellX,
                                                npcData2.cellY));
                                this.target = sNode;
                                this.targetMode = 5;
                            }
                            this.shiftHeld = false;
                        } else if (sNode instanceof GroundLootLabel) {
                            this.targetMode = 4;
                            this.target = sNode;
                        } else if (!(sNode instanceof ActorSprite)) {
                            if (e.isShiftDown())
                                this.targetMode = 1;
                        } else {
                            // Any actor click selects it, but attack mode starts only when its
                            // base value is above 0, so dead units are selected without being
                            // attacked.
                            this.target = sNode;
                            if (((ActorSprite) sNode)
                                    .getBaseValue() > 0)
                                this.targetMode = 1;
                            UnitSprite uNode;
                            // clicking just above another player's head opens their personal shop
                            if (this.target instanceof UnitSprite
                                    && (uNode = (UnitSprite) this.target)
                                            .getInfo().chatText.length() > 0
                                    && this.world.getMouseY() > uNode.getPixelY() - 60
                                    && this.world.getMouseY() < uNode.getPixelY() - 46) {
                                // Reached when the mouse is strictly between 60 and 46 pixels
                                // above the player's pixel y, e.g. 241 to 253 for y 300, and the
                                // player has chat text set by setUnitChat. The shop request
                                // replaces selecting, so target, mode and the held walk are
                                // cleared.
                                this.host
                                        .getServer()
                                        .sendTradeItem(
                                                uNode.getInfo().name);
                                this.target = null;
                                this.targetMode = 0;
                                this.shiftHeld = false;
                            }
                        }
                    }
                } else if ((e.getModifiers() & 4) != 0)
                    if (this.host.getContext().getFloatMenu()
                            .isOpen())
                        this.host.getContext().getFloatMenu()
                                .setOpen(false);
                    else if (this.viewport.isOverTargetPanel(e.getX(), e.getY())
                            && this.target != null)
                        this.openActionMenu(e.getX(), e.getY());
                    else if (this.viewport.isOverMiniMap(e.getX(), e.getY())) {
                        final Point point = this.viewport.miniMapToCell(
                                e.getX(), e.getY());
                        this.targetMode = 6;
                        this.targetCellX = point.x;
                        this.targetCellY = point.y;
                    } else {
                        // Reached on the target panel only when there is no target, so GM users
                        // get the ground menu there. GM users hovering an NPC target it and get
                        // the NPC menu; otherwise any hovered node becomes the target without a
                        // menu.
                        if (this.viewport.isOverTargetPanel(e.getX(), e.getY())
                                && this.selfInfo.gmLevel > 0)
                            this.openActionMenu(e.getX(), e.getY());
                        if (this.world.getHoverNode() instanceof NpcSprite
                                && this.selfInfo.gmLevel > 0) {
                            this.target = this.world.getHoverNode();
                            this.openActionMenu(e.getX(), e.getY());
                        } else if (this.world
                                .getHoverNode() != null)
                            this.target = this.world.getHoverNode();
                    }
            } else if (e.getID() == 502) {
                // A right release on empty scene ground, off both panels, orders a walk; the mouse
                // pixel divided by the cell size gives the cell, e.g. x 215 over 40-pixel cells is
                // cell 5. Every release ends the held-button walk.
                if (this.world.getHoverNode() == null
                        && (e.getModifiers() & 4) != 0
                        && !this.viewport.isOverTargetPanel(e.getX(),
                                e.getY())
                        && !this.viewport
                                .isOverMiniMap(e.getX(),
                                        e.getY())) {
                    this.targetMode = 6;
                    this.targetCellX = this.world
                            .getMouseX()
                            / this.world.getCellWidth();
                    this.targetCellY = this.world
                            .getMouseY()
                            / this.world.getCellHeight();
                    AutoHang.manualGroundClick(this);
                    GroundClickEffect.show(this.world);
                }
                this.shiftHeld = false;
            }
        }
    }

    /**
     * Loader body for the thread enterScene starts. It drops every entity and target of the old
     * scene, hides scene panels, loads shared sprite sets whose probed frame is still null, then
     * builds the scene context and hero sprite. The walk grid comes from the map's .blk file and,
     * only when that reads, the layout from the .map file with minimap image and markers. If
     * enterScene switched maps meanwhile it returns before starting the world; otherwise it waits
     * for the server to place the hero and enables planning with fresh timers.
     */
    @Override
    public final void run() {
        final int mapAtStart = this.mapId;
        this.target = null;
        this.targetMode = 0;
        this.players.clear();
        this.monsters.clear();
        this.npcs.clear();
        this.items.clear();
        this.heroSprites.clear();
        this.resources.clear();
        this.host.getContext().getDialogPanel()
                .setVisible(false);
        this.host.getContext().getStorePanel()
                .setVisible(false);
        this.host.getInfoWindow().setVisible(false);
        this.host.getContext().getMapPanel().setVisible(false);
        this.host.getContext().getMapPanel().clear();
        this.host.getContext().getStatusBar()
                .setMapName("");
        if (NpcSprite.frames[1] == null) {
            AssetLoader.load("effect");
            AssetLoader.load("npc");
        }
        if (Nameplate.sprites[1] == null)
            AssetLoader.load("resource");
        // The game loop's update reads the world and the hero together: both are set under its lock.
        synchronized (this) {
            this.world = new SceneContext();
            this.hero = new UnitSprite();
            this.hero.setWorld(this.world);
            this.hero.setData(this.host
                    .getPlayer());
        }
        // The hero may appear in a monster form; monsterId -1 skips it, and other values load that
        // form's frames when not yet loaded.
        if (this.selfInfo.monsterId != -1
                && MonsterSprite.frames[this.selfInfo.monsterId][0] == null)
            AssetLoader.load(new StringBuilder("monster:")
                    .append(this.selfInfo.monsterId).toString());
        this.world.add(this.hero);
        this.viewport.setWorld(this.world);
        if (this.selfInfo.level == 0)
            this.host.getServer().sendPacket(2575, null);
        // A new grid is made before the join request so NPC and resource messages arriving from
        // then on have a grid to mark.
        this.walkGrid = new WalkGrid();
        this.host.getServer().sendMapJoin(
                this.mapId);
        final String mapResMap = new StringBuilder("data/map/").append(this.mapId)
                .append(".map").toString();
        final byte[] data0;
        if ((data0 = this
                .loadResource(new StringBuilder("data/map/").append(
                        this.mapId).append(".blk").toString())) == null)
            this.walkGrid = new WalkGrid();
        else {
            this.walkGrid
                    .load(new PacketBuffer(data0));
            final byte[] data;
            if ((data = this.loadResource(mapResMap)) != null) {
                this.world.load(new PacketBuffer(data));
                final Sprite img = ResourceLoader.DEFAULT
                        .get(new StringBuilder("image/sm/").append(this.mapId)
                                .append(".jpg").toString());
                this.viewport.setMiniMap(img);
                this.host.getContext().getMapPanel()
                        .setImage(img);
                this.host.getContext().getStatusBar()
                        .setMapName(this.mapName);
                // NPCs and resources already received get their map markers here, once the panel
                // has its image.
                for (int i = 0, n = this.npcs.size(); i < n; ++i) {
                    final NpcSprite sNode = (NpcSprite) this.npcs.get(i);
                    this.host.getContext().getMapPanel()
                            .addNpcMarker(sNode.getData());
                }
                for (int i = 0, n = this.resources.size(); i < n; ++i) {
                    final Nameplate ssNode = (Nameplate) this.resources.get(i);
                    this.host.getContext().getMapPanel()
                            .addResourceMarker(ssNode.getActor());
                }
            }
        }
        // A second enterScene during loading changed mapId and started its own loader, so this one
        // stops before starting the world.
        if (mapAtStart != this.mapId)
            return;
        this.world.start(System.currentTimeMillis());
        // enterScene zeroed the hero's cell; this polls every 100 ms until another call stores a
        // position other than (0,0), as moveSelfTo and teleportSelf do.
        while (this.selfInfo.cellX == 0 && this.selfInfo.cellY == 0)
            AppletUtil.sleep(100);
        this.viewport.setWorld(this.world);
        this.viewport.requestFocus();
        // Planning starts only now, with mode, timers and queued skill reset.
        this.sceneReady = true;
        this.targetMode = 0;
        this.nextMoveTime = 0L;
        this.nextSkillTime = 0L;
        this.pendingSkill = null;
    }

    /**
     * Switches scene: records the new map, zeroes the hero's cell so run can wait for the
     * server's, detaches the viewport from the old world and hands the rest to a new loader
     * thread. world stays null until that thread builds the new one.
     */
    public final void enterScene(int mapId, String mapName,
            int sightRange) {
        this.viewport = this.host.getViewport();
        final Hero selfInfo = this.selfInfo;
        this.selfInfo.cellY = 0;
        selfInfo.cellX = 0;
        this.mapId = mapId;
        this.mapName = mapName;
        this.sightRange = sightRange;
        final Viewport c = this.viewport;
        this.world = null;
        c.setWorld((SceneContext) null);
        final Thread thread;
        (thread = new Thread(this, "loadSceneThread")).start();
    }

    /**
     * Does nothing while no world exists. Effects stay in the effects list until removeEntity or
     * removeDistantEntities take them out by id or distance.
     */
    public final void addEffect(int effectId, int cellX, int cellY,
            int effectType, int startTime, int lifetime) {
        if (this.world != null) {
            final SpriteEffect eff;
            (eff = new SpriteEffect(effectId)).setWorld(this.world);
            eff.play(effectType, cellX, cellY, startTime, lifetime);
            this.world.add(eff);
            this.effects.add(eff);
        }
    }

    /**
     * Plays an effect type at the cell of the monster or player (the hero too) with that scene
     * id, for 600 as refreshSelf does. Nothing shows for an id not in sight.
     */
    public final void playEffect(int id, int effectType) {
        final ActorSprite unit = this.findMonster(id) != null ? this.findMonster(id) : this.findHero(id);
        if (unit != null)
            this.addEffect(0, unit.getInfo().cellX, unit.getInfo().cellY, effectType, 0, 600);
    }

    /**
     * Dispatches on the entity's kind: 1 monster, 2 NPC, 3 player, 4 ground item, 5 effect, 6 tag
     * through addNpc, 7 resource; other kinds are ignored. Monsters and players already known by
     * id are updated in place and snapped to their cell; everything else gets a new sprite added
     * to the world and its list. Frames not yet loaded start loading by key, such as monster:12.
     */
    public final void addEntity(Step sNode) {
        if (sNode.kind == 1) {
            final PetVisualData info = (PetVisualData) sNode;
            MonsterSprite monsterSprite;
            if ((monsterSprite = this.findMonster(info.id)) != null) {
                // Known monster: its base value and data are refreshed, any walk or attack
                // animation stops and it snaps to the cell's pixel.
                monsterSprite.setBaseValue(info.hp);
                monsterSprite.getData().copyFrom(info);
                monsterSprite.stopAnim();
                monsterSprite.setPosition(
                        this.world.cellToPixelX(info.cellX),
                        this.world.cellToPixelY(info.cellY));
                if (MonsterSprite.frames[info.spriteId][0] == null) {
                    AssetLoader
                            .load(new StringBuilder("monster:")
                                    .append(info.spriteId).toString());
                    return;
                }
            } else {
                (monsterSprite = new MonsterSprite()).setWorld(this.world);
                monsterSprite.setData(info);
                this.world.add(monsterSprite);
                this.monsters.add(monsterSprite);
                if (MonsterSprite.frames[info.spriteId][0] == null)
                    AssetLoader
                            .load(new StringBuilder("monster:")
                                    .append(info.spriteId).toString());
            }
            return;
        }
        if (sNode.kind == 2) {
            final FlaggedStep npcInfo = (FlaggedStep) sNode;
            NpcSprite npcSprite;
            (npcSprite = new NpcSprite()).setWorld(this.world);
            npcSprite.setData(npcInfo);
            npcSprite.setAdminView(
                    this.selfInfo.gmLevel > 0);
            this.world.add(npcSprite);
            // The NPC's cell is set to 0 in the walk grid, the value moveNpc also writes where an
            // NPC stands.
            this.walkGrid.setCell(npcInfo.cellX, npcInfo.cellY, 0);
            this.npcs.add(npcSprite);
            this.host.getContext().getMapPanel()
                    .addNpcMarker((FlaggedStep) sNode);
            return;
        }
        if (sNode.kind == 3) {
            final ClassNames pInfo = (ClassNames) sNode;
            UnitSprite unit;
            if ((unit = this.findHero(pInfo.id)) == null) {
                UnitSprite created;
                (created = new UnitSprite()).setWorld(this.world);
                created.setData(pInfo);
                this.world.add(created);
                this.players.add(created);
                if (pInfo.monsterId != -1
                        && MonsterSprite.frames[pInfo.monsterId][0] == null)
                    AssetLoader
                            .load(new StringBuilder("monster:")
                                    .append(pInfo.monsterId).toString());
                // Hero frames are indexed by (classIndex << 1) + genderIndex, e.g. class 2 gender
                // 1 gives row 5, then by appearance; the load key joins the three values, e.g.
                // hero:215 for appearance 5.
                if (UnitSprite.frames[(pInfo.classIndex << 1)
                        + pInfo.genderIndex][pInfo.appearance][0] == null)
                    AssetLoader
                            .load(new StringBuilder("hero:")
                                    .append(pInfo.classIndex).append(pInfo.genderIndex)
                                    .append(pInfo.appearance).toString());
                return;
            }
            // Known player: its animation stops, its data is copied in and it snaps to the new
            // cell.
            unit.stopAnim();
            unit.getInfo().copyFrom(pInfo);
            unit.setPosition(this.world.cellToPixelX(pInfo.cellX),
                    this.world.cellToPixelY(pInfo.cellY));
        } else if (sNode.kind == 4) {
            final GroundItem groundItem = (GroundItem) sNode;
            GroundLootLabel groundItemNode;
            (groundItemNode = new GroundLootLabel()).setWorld(this.world);
            groundItemNode.bind(groundItem);
            GroundLootBeam.record(groundItem.goodsType, groundItem);
            this.world.add(groundItemNode);
            this.items.add(groundItemNode);
        } else if (sNode.kind == 5) {
            // Server effects last until removed, with lifetime Integer.MAX_VALUE; the start value
            // is 600 only when life equals lifeMax, 0 otherwise.
            final EffectInfo oItem = (EffectInfo) sNode;
            this.addEffect(oItem.id, oItem.cellX, oItem.cellY,
                    oItem.effectType,
                    oItem.life == oItem.lifeMax ? 600 : 0,
                    Integer.MAX_VALUE);
        } else if (sNode.kind == 6)
            this.addNpc((Npc) sNode);
        else if (sNode.kind == 7) {
            final Actor2 brInfo = (Actor2) sNode;
            Nameplate briefItemFontSprite;
            (briefItemFontSprite = new Nameplate())
                    .setWorld(this.world);
            briefItemFontSprite.bind(brInfo);
            // Resource nameplates are visible only with gmLevel above 0, but the cell is marked in
            // the walk grid for every user.
            briefItemFontSprite.setVisible(
                    this.selfInfo.gmLevel > 0);
            this.world.add(briefItemFontSprite);
            this.walkGrid.setCell(brInfo.cellX, brInfo.cellY, 0);
            this.resources.add(briefItemFontSprite);
            this.host.getContext().getMapPanel()
                    .addResourceMarker((Actor2) sNode);
        }
    }

    /**
     * Wraps a kind-6 entity in a CombatTag and tracks it in heroSprites, where isPositionFree,
     * applyNpcDamage, removeEntity and openActionMenu find it.
     */
    public final void addNpc(Npc oInfo2) {
        CombatTag oNode;
        (oNode = new CombatTag()).setWorld(this.world);
        oNode.bind(oInfo2);
        this.world.add(oNode);
        this.heroSprites.add(oNode);
    }

    /**
     * True when both axis distances are strictly below sightRange: with range 10 a unit 9 cells
     * away stays and one 10 away is out. The first pair is the unit's cell, the second the hero's.
     */
    private boolean isInSight(int n, int n2, int n3, int n4) {
        final int dx = Math.abs(n - n3),
                dy = Math.abs(n2 - n4);
        return dx < this.sightRange && dy < this.sightRange;
    }

    /**
     * Removes the first entity with the id, searching monsters, players, items, effects and tags
     * in that order and stopping at the first match. Monsters, players and items leave the world
     * through SceneContext.remove and clear target and mode when targeted; effects and tags are
     * only deactivated.
     */
    public final void removeEntity(int id) {
        MonsterSprite monsterSprite;
        for (int i = 0, n = this.monsters.size(); i < n; ++i)
            if ((monsterSprite = (MonsterSprite) this.monsters
                    .get(i)).getData().id == id) {
                this.monsters.removeAt(i);
                SceneContext.remove(monsterSprite);
                if (this.target == monsterSprite) {
                    this.target = null;
                    this.targetMode = 0;
                }
                return;
            }
        UnitSprite uNode;
        for (int i = 0, n = this.players.size(); i < n; ++i)
            if ((uNode = (UnitSprite) this.players.get(i))
                    .getInfo().id == id) {
                this.players.removeAt(i);
                SceneContext.remove(uNode);
                if (this.target == uNode) {
                    this.target = null;
                    this.targetMode = 0;
                }
                return;
            }
        GroundLootLabel sNode;
        for (int i = 0, n = this.items.size(); i < n; ++i)
            if ((sNode = (GroundLootLabel) this.items.get(i))
                    .getItem().id == id) {
                this.items.removeAt(i);
                if (this.target == sNode) {
                    this.target = null;
                    this.targetMode = 0;
                }
                SceneContext.remove(sNode);
                return;
            }
        SpriteEffect spriteEffect;
        for (int i = 0, n = this.effects.size(); i < n; ++i)
            if ((spriteEffect = (SpriteEffect) this.effects.get(i))
                    .getId() == id) {
                this.effects.removeAt(i);
                spriteEffect.setActive(false);
                return;
            }
        CombatTag ssNode;
        for (int i = 0, n = this.heroSprites.size(); i < n; ++i)
            if ((ssNode = (CombatTag) this.heroSprites
                    .get(i)).getInfo().id == id) {
                this.heroSprites.removeAt(i);
                ssNode.setActive(false);
                return;
            }
    }

    public final void setChatText(String text) {
        this.hero.showBanner(text, -65536);
    }

    /**
     * The hero sprite is updated once it exists; the player record is updated either way.
     */
    public final void setHeroHp(int n) {
        if (this.hero != null)
            this.hero.setBaseValue(n);
        this.selfInfo.hp = n;
    }

    /**
     * Jumps without animation: the cell centre is cell × 40 + 20 by cell × 30 + 15, so cell (3,4)
     * becomes pixel (140,135). Mode and target reset, planning resumes and entities now out of
     * sight are dropped.
     */
    public final void teleportSelf(int cellX, int cellY) {
        this.sceneReady = true;
        this.targetMode = 0;
        this.target = null;
        this.selfInfo.cellX = cellX;
        this.selfInfo.cellY = cellY;
        this.hero.setPosition(cellX * 40 + 20, cellY * 30 + 15);
        this.hero.turnTo(0, this.selfInfo.facing,
                0);
        this.host.getContext().getMapPanel()
                .setPlayerCell(cellX, cellY);
        this.host.getContext().getStatusBar()
                .setCoordinates(cellX, cellY);
        this.host.getContext().getDialogPanel()
                .refresh();
        this.removeDistantEntities();
    }

    /**
     * Sets the speech title over the unit and echoes the line to the region channel: the hero's
     * own words as a plain you-said line, others' as speech with the given duration unless the
     * name is on the block list. Unknown ids show nothing.
     */
    public final void showChatBubble(int id, int textDurationMs,
            String text) {
        UnitSprite uNode;
        if ((uNode = this.findHero(id)) != null) {
            uNode.setTitle(text);
            final String fontSprite;
            if ((fontSprite = uNode.getInfo().name)
                    .equals(this.selfInfo.name)) {
                this.host
                        .getContext()
                        .getStatusBar()
                        .getChannels()
                        .getChannel("region")
                        .addText(
                                new StringBuilder("你说：").append(text)
                                        .toString());
                return;
            }
            if (!this.selfInfo.relations.isBlocked(fontSprite))
                this.host
                        .getContext()
                        .getStatusBar()
                        .getChannels()
                        .getChannel("region")
                        .addSpeech(fontSprite,
                                textDurationMs,
                                new StringBuilder("说：").append(text).toString());
        }
    }

    /**
     * Ids above 50000000 are looked up as monsters, all others as players including the hero. A
     * move of at most one cell on each axis animates a walk over duration; longer jumps take
     * facing from the jump's direction and snap. E.g. (5,5) to (6,4) walks and (5,5) to (8,5)
     * snaps; both store the new cell first.
     */
    public final void updateUnitPosition(int id, int fromX,
            int fromY, int toX, int toY, int duration) {
        if (this.world == null)
            return;
        if (id > 50000000) {
            final MonsterSprite monsterSprite;
            if ((monsterSprite = this.findMonster(id)) != null) {
                final PetVisualData monster = monsterSprite.getData();
                if (Math.abs(fromX - toX) <= 1
                        && Math.abs(fromY - toY) <= 1) {
                    monster.cellX = toX;
                    monster.cellY = toY;
                    monsterSprite.walkTo(fromX, fromY, toX,
                            toY, duration);
                    return;
                }
                monster.cellX = toX;
                monster.cellY = toY;
                monster.facing = Step.directionTo(fromX,
                        fromY, toX, toY);
                monsterSprite.setPosition(
                        this.world.cellToPixelX(toX),
                        this.world.cellToPixelY(toY));
                return;
            }
        } else {
            final UnitSprite unit;
            if ((unit = this.findHero(id)) != null) {
                final ClassNames actor = unit.getInfo();
                if (Math.abs(fromX - toX) > 1
                        || Math.abs(fromY - toY) > 1) {
                    actor.cellX = toX;
                    actor.cellY = toY;
                    actor.facing = Step.directionTo(fromX, fromY,
                            toX, toY);
                    unit.setPosition(
                            this.world.cellToPixelX(toX),
                            this.world.cellToPixelY(toY));
                    return;
                }
                actor.cellX = toX;
                actor.cellY = toY;
                unit.walkTo(fromX,
                        fromY, toX, toY, duration);
            }
        }
    }

    /**
     * Plays effect type 6 on the hero's cell with lifetime 600, resyncs the sprite's base value
     * from the player record and drops pending floating numbers. Skipped before the hero exists.
     */
    public final void refreshSelf() {
        if (this.hero == null)
            return;
        this.addEffect(0, this.selfInfo.cellX,
                this.selfInfo.cellY, 6, 0, 600);
        this.hero.setBaseValue(this.selfInfo.hp);
        this.hero.clearFloatingNumbers();
    }

    /**
     * Server confirmation of the hero's cell. If it matches the locally predicted cell, only
     * facing and panels update. Otherwise the hero snaps to the server's cell, any walk
     * animation stops and the map window and scene header show the new cell.
     */
    public final void moveSelfTo(int cellX, int cellY) {
        // Planning resumes on either branch.
        this.sceneReady = true;
        if (this.selfInfo.cellX == cellX
                && this.selfInfo.cellY == cellY) {
            // Facing runs from lastCellX and lastCellY, stored by stepToward, to this cell; only
            // this matching branch drops entities now out of sight.
            this.selfInfo.facing = Step.directionTo(this.lastCellX,
                    this.lastCellY, cellX, cellY);
            this.host
                    .getContext()
                    .getMapPanel()
                    .setPlayerCell(cellX, cellY);
            this.host.getContext().getStatusBar()
                    .setCoordinates(cellX, cellY);
            this.host.getContext().getDialogPanel()
                    .refresh();
            this.removeDistantEntities();
            return;
        }
        this.selfInfo.cellX = cellX;
        this.selfInfo.cellY = cellY;
        this.hero.stopAnim();
        this.hero.setPosition(this.world
                .cellToPixelX(this.selfInfo.cellX), this.world
                .cellToPixelY(this.selfInfo.cellY));
        this.host.getContext().getMapPanel().setPlayerCell(cellX, cellY);
        this.host.getContext().getStatusBar().setCoordinates(cellX, cellY);
    }

    /**
     * Plays the attack animation in place, facing the target cell; the damage number floats 40
     * pixels above that cell's pixel. With a projectile the trail leaves after duration with
     * tileDistance as travel time and the number waits for both, e.g. duration 500 plus a travel
     * time of 120 shows it at 620.
     */
    public final void playMonsterAttack(int id, int cellX,
            int cellY, int duration, int damage) {
        MonsterSprite monsterSprite;
        if ((monsterSprite = this.findMonster(id)) == null)
            return;
        final PetVisualData monster;
        (monster = monsterSprite.getData()).facing = Step.directionTo(
                monster.cellX, monster.cellY, cellX, cellY);
        monsterSprite.startAnim(2, monster.cellX, monster.cellY,
                monster.cellX, monster.cellY, monster.facing, duration);
        final int mapX, mapY;
        mapX = this.world.cellToPixelX(cellX);
        mapY = this.world.cellToPixelY(cellY) - 40;
        if (monster.projectileId > 0) {
            final int travelTime = Step
                    .tileDistance(monster.cellX, monster.cellY,
                            cellX, cellY);
            final TrailMarker trailMarkerSprite = new TrailMarker(
                    monster.projectileId,
                    monsterSprite.getScreenX(),
                    monsterSprite.getScreenY(),
                    mapX, mapY, travelTime, duration);
            this.world.add(trailMarkerSprite);
            duration += travelTime;
        }
        if (damage > 0) {
            final FloatingNumber floatingNumber = new FloatingNumber(
                    damage, mapX, mapY, duration);
            this.world.add(floatingNumber);
        }
    }

    /**
     * Sets the base value and floats the amount as type 2, the type applyNpcDamage uses for hp
     * gains, with 1000 passed as its delay.
     */
    public final void showMonsterFloat(int id, int amount, int hp) {
        MonsterSprite sprite;
        if ((sprite = this.findMonster(id)) != null) {
            sprite.setBaseValue(hp);
            final int n4 = 1000;
            sprite.addFloatingNumber(2, amount, n4);
        }
    }

    /**
     * A killing blow on the current target drops it; a pending ground walk (mode 6) keeps its
     * mode, nextMoveTime 0 lets the next step go out at once, and an attack animation from
     * moveUnit is stopped only in that walk case. The monster then shows hpAfter and one float,
     * damage taking precedence over extraDamage. At 0 hp it leaves the monsters list and target
     * references, while its sprite stays in the world.
     */
    public final void applyMonsterDamage(int id, int hpAfter, int damage, int extraDamage, int delay) {
        if (hpAfter <= 0 && this.target instanceof MonsterSprite
                && ((MonsterSprite) this.target).getData().id == id) {
            this.target = null;
            if (this.targetMode != 6)
                this.targetMode = 0;
            this.nextMoveTime = 0L;
            final UnitSprite h = this.hero;
            if (h.getState() == 2
                    && (h.getState() == 2
                            && this.targetMode == 6
                            && this.anyingPhysicalAttackMotion)) {
                h.stopAnim();
            }
        }
        MonsterSprite monsterSprite;
        if ((monsterSprite = this.findMonster(id)) != null) {
            monsterSprite.setBaseValue(hpAfter);
            if (damage > 0)
                monsterSprite.addFloatingNumber(0, damage, delay);
            else if (extraDamage > 0)
                monsterSprite.addFloatingNumber(1, extraDamage, delay);
            if (hpAfter <= 0) {
                this.monsters.remove(monsterSprite);
                if (this.target == monsterSprite) {
                    this.target = null;
                    this.targetMode = 0;
                }
                if (this.lastTarget == monsterSprite)
                    this.lastTarget = null;
            }
        }
    }

    /**
     * Writes 127 on the NPC's old walk-grid cell and 0 on the new one before snapping the sprite,
     * so the grid follows the NPC.
     */
    public final void moveNpc(int id, boolean visible, int cellX,
            int cellY) {
        NpcSprite sprite;
        if ((sprite = this.findNpc(id)) != null) {
            final FlaggedStep brInfo = sprite.getData();
            this.walkGrid.setCell(brInfo.cellX,
                    brInfo.cellY, 127);
            brInfo.visible = visible;
            brInfo.cellX = cellX;
            brInfo.cellY = cellY;
            this.walkGrid.setCell(cellX, cellY, 0);
            sprite.setPosition(this.world.cellToPixelX(cellX),
                    this.world.cellToPixelY(cellY));
        }
    }

    /**
     * Shows the hp change against the tag's previous base value: a drop floats as type 0, a rise
     * as type 2 of the gain, e.g. 500 to 450 floats 50 as damage. With delay 0 or less no number
     * floats and the stored hp is set directly. A tag at 0 hp leaves heroSprites, so it stops
     * blocking cells and cannot be found here again.
     */
    public final void applyNpcDamage(int id, int hpAfter, int delay) {
        CombatTag ssNode = null;
        for (int i = 0, n = this.heroSprites.size(); i < n; ++i) {
            final CombatTag candidate;
            if ((candidate = (CombatTag) this.heroSprites.get(i)).getInfo().id == id) {
                ssNode = candidate;
                break;
            }
        }
        if (ssNode != null) {
            final int change = ssNode.getBaseValue() - hpAfter;
            ssNode.setBaseValue(hpAfter);
            if (delay > 0) {
                if (change > 0)
                    ssNode.addFloatingNumber(0, change, delay);
                else if (change < 0)
                    ssNode.addFloatingNumber(2, -change, delay);
            } else
                ssNode.getInfo().hp = hpAfter;
            if (ssNode.getBaseValue() <= 0)
                this.heroSprites.remove(ssNode);
        }
    }

    /**
     * Result of the hero's own physical attack; PhysicalAttackTimingClient is told first. The item
     * in the pet slot loses durability: damage values 0 and 3 cost one point, 4 costs two, others
     * none, and reaching 0 refreshes the player. A positive damage floats at once, 40 pixels above
     * the target cell.
     */
    public final void applyAttackMove(int cellX, int cellY, int damage) {
        PhysicalAttackTimingClient.completeLocal(this, cellX, cellY);
        if (this.selfInfo.equipment.pet != null
                && this.selfInfo.equipment.pet
                        .durability > 0) {
            if (damage == 0) {
                this.selfInfo.equipment.pet.durability--;
            } else if (damage == 4) {
                this.selfInfo.equipment.pet.durability -= 2;
            } else if (damage == 3) {
                this.selfInfo.equipment.pet.durability--;
            }
            if (this.selfInfo.equipment.pet
                    .durability <= 0)
                this.selfInfo.refresh();
        }
        if (damage > 0) {
            final int mapX, mapY;
            mapX = this.world.cellToPixelX(cellX);
            mapY = this.world.cellToPixelY(cellY) - 40;
            final FloatingNumber floatingNumber = new FloatingNumber(
                    damage, mapX, mapY, 0);
            this.world.add(floatingNumber);
        }
    }

    /**
     * Plays a unit's attack animation in place, facing the target cell when it differs;
     * PhysicalAttackTimingClient may take the call over entirely. Class 0 also fires a trail, and
     * the float waits for release plus travel: duration 800 releases at 500 and, with a travel
     * time of 100, shows at 600. update calls this for the hero with damage 0 to show its own
     * attack at once.
     */
    public final void moveUnit(int id, int cellX, int cellY,
            int duration, int damage) {
        if (PhysicalAttackTimingClient.handle(this, id, cellX, cellY, duration, damage)) {
            return;
        }
        // Lets update cut this attack motion short when a ground walk is ordered.
        if (id == this.selfInfo.id) {
            this.anyingPhysicalAttackMotion = true;
        }
        UnitSprite pNode;
        if ((pNode = this.findHero(id)) != null) {
            final ClassNames brInfo = pNode.getInfo();
            if (cellX != brInfo.cellX || cellY != brInfo.cellY)
                brInfo.facing = Step.directionTo(brInfo.cellX, brInfo.cellY, cellX, cellY);
            pNode.startAnim(2, brInfo.cellX, brInfo.cellY,
                    brInfo.cellX, brInfo.cellY, brInfo.facing, duration);
            final int mapX, mapY;
            mapX = this.world.cellToPixelX(cellX);
            mapY = this.world.cellToPixelY(cellY) - 40;
            if (brInfo.classIndex == 0) {
                // the projectile is released 5/8 into the attack animation
                final int delay = duration * 5 / 8;
                final int trailTime = Step
                        .tileDistance(brInfo.cellX, brInfo.cellY, cellX, cellY);
                final TrailMarker trailMarkerSprite = new TrailMarker(
                        1,
                        pNode.getScreenX(),
                        pNode.getScreenY(),
                        mapX, mapY, trailTime, delay);
                this.world.add(trailMarkerSprite);
                duration = delay + trailTime;
            }
            if (damage > 0) {
                final FloatingNumber floatingNumber = new FloatingNumber(
                        damage, mapX, mapY, duration);
                this.world.add(floatingNumber);
            }
        }
    }

    /**
     * Monster: attack animation in place and, with a projectile id above 0, a trail leaving after
     * duration. Ids not found among monsters fall back to NPCs, which get only the trail from
     * their screen position, with no animation.
     */
    public final void moveMonsterWithTrail(int id, int cellX, int cellY,
            int duration, int projectileId) {
        final MonsterSprite monsterSprite;
        if ((monsterSprite = this.findMonster(id)) != null) {
            final PetVisualData monster;
            if ((monster = monsterSprite.getData()).cellX != cellX
                    || monster.cellY != cellY)
                monster.facing = Step.directionTo(monster.cellX, monster.cellY,
                        cellX, cellY);
            monsterSprite.startAnim(2, monster.cellX,
                    monster.cellY, monster.cellX, monster.cellY,
                    monster.facing, duration);
            final int mapX, mapY;
            mapX = this.world.cellToPixelX(cellX);
            mapY = this.world.cellToPixelY(cellY) - 40;
            if (projectileId > 0) {
                final int travelTime = Step.tileDistance(monster.cellX,
                        monster.cellY, cellX, cellY);
                final TrailMarker trailMarkerSprite = new TrailMarker(
                        projectileId, monsterSprite.getScreenX(),
                        monsterSprite.getScreenY(), mapX, mapY,
                        travelTime, duration);
                this.world.add(trailMarkerSprite);
                return;
            }
        } else {
            final NpcSprite npcSprite;
            if ((npcSprite = this.findNpc(id)) != null) {
                final FlaggedStep npcData = npcSprite.getData();
                final int mapX, mapY;
                mapX = this.world.cellToPixelX(cellX);
                mapY = this.world.cellToPixelY(cellY) - 40;
                if (projectileId > 0) {
                    final int travelTime = Step.tileDistance(npcData.cellX,
                            npcData.cellY, cellX, cellY);
                    final TrailMarker trailMarkerSprite2 = new TrailMarker(
                            projectileId, npcSprite.getScreenX(),
                            npcSprite.getScreenY(), mapX, mapY,
                            travelTime, duration);
                    this.world.add(trailMarkerSprite2);
                }
            }
        }
    }

    /**
     * Unlike moveUnit, the animation runs from the stored cell to the given cell, and the stored
     * cell itself is not changed here. A projectile trail starts after duration; no damage number
     * is shown.
     */
    public final void moveUnitTo(int id, int cellX, int cellY, int duration,
            int projectileId) {
        UnitSprite pNode;
        if ((pNode = this.findHero(id)) != null) {
            final ClassNames info;
            if ((info = pNode.getInfo()).cellX != cellX
                    || info.cellY != cellY)
                info.facing = Step.directionTo(info.cellX, info.cellY, cellX, cellY);
            pNode.startAnim(2, info.cellX, info.cellY, cellX,
                    cellY, info.facing, duration);
            final int mapX, mapY;
            mapX = this.world.cellToPixelX(cellX);
            mapY = this.world.cellToPixelY(cellY) - 40;
            if (projectileId > 0) {
                final int travelTime = Step.tileDistance(info.cellX,
                        info.cellY, cellX, cellY);
                final TrailMarker trailMarkerSprite = new TrailMarker(
                        projectileId, pNode.getScreenX(),
                        pNode.getScreenY(),
                        mapX, mapY, travelTime, duration);
                this.world.add(trailMarkerSprite);
            }
        }
    }

    /**
     * Floats the amount as a type-2 gain, delayed 1230 while the unit's base value is above 0 and
     * shown at once otherwise, then sets hp and updates the team panel.
     */
    public final void setUnitHp(int id, int amount, int hp) {
        UnitSprite pNode;
        if ((pNode = this.findHero(id)) != null) {
            final int n2 = (pNode.getBaseValue() > 0) ? 1230 : 0;
            pNode.addFloatingNumber(2, amount, n2);
            pNode.setBaseValue(hp);
            this.host.getContext().getTeamPanel()
                    .updateHp(id, pNode.getBaseValue());
        }
    }

    /**
     * The hero's value goes to the player record, others' to their sprite's info; unknown ids are
     * ignored. setAttributes stores its array the same way, as given.
     */
    public final void setAura(int n, int aura) {
        if (this.selfInfo.id == n) {
            this.selfInfo.aura = aura;
            return;
        }
        UnitSprite pNode;
        if ((pNode = this.findHero(n)) != null)
            pNode.getInfo().aura = aura;
    }

    /**
     * Lowering maxHp below the current base value clamps both stored hp and the sprite to it; the
     * new look's frames start loading if not loaded.
     */
    public final void setAppearance(int n, int appearance, int variant, int maxHp) {
        UnitSprite pNode;
        if ((pNode = this.findHero(n)) == null)
            return;
        final ClassNames info;
        (info = pNode.getInfo()).maxHp = maxHp;
        if (pNode.getBaseValue() > maxHp) {
            info.hp = maxHp;
            pNode.setBaseValue(maxHp);
        }
        info.appearance = appearance;
        info.appearanceVariant = variant;
        if (UnitSprite.frames[(info.classIndex << 1)
                + info.genderIndex][info.appearance][0] == null)
            AssetLoader.load(new StringBuilder("hero:").append(info.classIndex)
                    .append(info.genderIndex).append(info.appearance).toString());
    }

    /**
     * A gender change selects another frame row, (classIndex << 1) + genderIndex, so those frames
     * may need loading.
     */
    public final void setGender(int n, int gender) {
        UnitSprite pNode;
        if ((pNode = this.findHero(n)) == null)
            return;
        final ClassNames info;
        (info = pNode.getInfo()).genderIndex = gender;
        if (UnitSprite.frames[(info.classIndex << 1)
                + info.genderIndex][info.appearance][0] == null)
            AssetLoader.load(new StringBuilder("hero:").append(info.classIndex)
                    .append(info.genderIndex).append(info.appearance).toString());
    }

    /**
     * Stores look and monster form together, then loads hero frames for the new look when not yet
     * loaded.
     */
    public final void setAppearanceAndMonster(int i, int appearance, int monster) {
        UnitSprite p;
        if ((p = this.findHero(i)) == null)
            return;
        final ClassNames node;
        (node = p.getInfo()).appearance = appearance;
        node.monsterId = monster;
        if (UnitSprite.frames[(node.classIndex << 1) + node.genderIndex][node.appearance][0] == null)
            AssetLoader.load(
                    new StringBuilder("hero:").append(node.classIndex).append(node.genderIndex).append(node.appearance).toString());
    }

    /**
     * -1 returns the unit to its hero look, so hero frames are checked; any other value needs that
     * monster's frames.
     */
    public final void setMonsterId(int i, int monsterId) {
        UnitSprite p;
        if ((p = this.findHero(i)) == null)
            return;
        final ClassNames node;
        (node = p.getInfo()).monsterId = monsterId;
        if (monsterId != -1
                && MonsterSprite.frames[monsterId][0] == null) {
            AssetLoader.load(new StringBuilder("monster:").append(monsterId).toString());
        }
        if (monsterId == -1
                && UnitSprite.frames[(node.classIndex << 1) + node.genderIndex][node.appearance][0] == null) {
            AssetLoader.load(
                    new StringBuilder("hero:").append(node.classIndex).append(node.genderIndex).append(node.appearance).toString());
        }
    }

    /**
     * Clamps stored hp to the new maximum and the sprite's base value to the stored hp, e.g. maxHp
     * 300 with hp 350 leaves both at 300.
     */
    public final void setUnitMaxHp(int n, int appearanceVariant, int maxHp) {
        UnitSprite pNode;
        if ((pNode = this.findHero(n)) != null) {
            final ClassNames info;
            (info = pNode.getInfo()).appearanceVariant = appearanceVariant;
            info.maxHp = maxHp;
            if (info.hp > maxHp)
                info.hp = maxHp;
            if (pNode.getBaseValue() > info.hp)
                pNode.setBaseValue(info.hp);
        }
    }

    public final void setAttributes(int n, int[] a) {
        if (this.selfInfo.id == n) {
            this.selfInfo.attributes = a;
            return;
        }
        UnitSprite node;
        if ((node = this.findHero(n)) != null)
            node.getInfo().attributes = a;
    }

    /**
     * Only the hero's changes to a multiple of 100 are announced, on screen and in the system
     * channel: 300 and -200 are, 250 is not.
     */
    public final void setKarma(int n, int karma) {
        if (this.selfInfo.id == n) {
            this.selfInfo.karma = karma;
            if (karma % 100 == 0) {
                final String s = new StringBuilder("你的善恶值变为")
                        .append(karma).toString();
                this.host.getMessages().showLine(s);
                final ChannelManager channels;
                (channels = this.host.getContext().getStatusBar()
                        .getChannels()).addMessage("system", s, -16711936);
            }
        } else {
            UnitSprite node;
            if ((node = this.findHero(n)) != null)
                node.getInfo().karma = karma;
        }
    }

    /**
     * Same clamping as setUnitMaxHp, and it also drops pending floats and gives the team panel the
     * new maximum.
     */
    public final void setMaxHp(int n, int maxHp) {
        UnitSprite pNode;
        if ((pNode = this.findHero(n)) != null) {
            final ClassNames info;
            (info = pNode.getInfo()).maxHp = maxHp;
            if (info.hp > maxHp)
                info.hp = maxHp;
            pNode.clearFloatingNumbers();
            if (pNode.getBaseValue() > info.hp)
                pNode.setBaseValue(info.hp);
            this.host.getContext().getTeamPanel()
                    .updateMaxHp(n, maxHp);
        }
    }

    /**
     * On the hero's own death every damageable equipped item, pet slot included, loses 15% of its
     * maximum durability, truncated, and is clamped at 0; any item reaching 0 refreshes the
     * player. E.g. 80 of 200 becomes 80 - 30 = 50, and 20 of 200 would reach -10 and is set to 0.
     * Any known unit then gets base value 0, stops being the target and is updated in the team
     * panel.
     */
    public final void handleDeath(int id, boolean isSelf) {
        UnitSprite uNode;
        if ((uNode = this.findHero(id)) == this.hero && isSelf) {
            final PlayerEquipment equipment = this.selfInfo.equipment;
            // dying wears every damageable item by 15% of its maximum durability
            final int wearPercent = 15;
            int broken = 0;
            if (equipment.pet != null && equipment.pet.isDamageable()) {
                final EquipmentItem item = equipment.pet;
                item.durability = (int) (item.durability - wearPercent / 100.0 * equipment.pet.maxDurability);
                if (equipment.pet.durability <= 0) {
                    equipment.pet.durability = 0;
                    broken = 1;
                }
            }
            if (equipment.secondaryWeapon != null && equipment.secondaryWeapon.isDamageable()) {
                final Weapon weapon = equipment.secondaryWeapon;
                weapon.durability = (int) (weapon.durability - wearPercent / 100.0 * equipment.secondaryWeapon.maxDurability);
                if (equipment.secondaryWeapon.durability <= 0) {
                    equipment.secondaryWeapon.durability = 0;
                    broken = 1;
                }
            }
            if (equipment.primaryWeapon != null && equipment.primaryWeapon.isDamageable()) {
                final Weapon weapon2 = equipment.primaryWeapon;
                weapon2.durability = (int) (weapon2.durability - wearPercent / 100.0 * equipment.primaryWeapon.maxDurability);
                if (equipment.primaryWeapon.durability <= 0) {
                    equipment.primaryWeapon.durability = 0;
                    broken = 1;
                }
            }
            if (equipment.tertiaryWeapon != null && equipment.tertiaryWeapon.isDamageable()) {
                final Weapon weapon3 = equipment.tertiaryWeapon;
                weapon3.durability = (int) (weapon3.durability - wearPercent / 100.0 * equipment.tertiaryWeapon.maxDurability);
                if (equipment.tertiaryWeapon.durability <= 0) {
                    equipment.tertiaryWeapon.durability = 0;
                    broken = 1;
                }
            }
            if (equipment.quaternaryWeapon != null && equipment.quaternaryWeapon.isDamageable()) {
                final Weapon weapon4 = equipment.quaternaryWeapon;
                weapon4.durability = (int) (weapon4.durability - wearPercent / 100.0 * equipment.quaternaryWeapon.maxDurability);
                if (equipment.quaternaryWeapon.durability <= 0) {
                    equipment.quaternaryWeapon.durability = 0;
                    broken = 1;
                }
            }
            if (equipment.helmet != null && equipment.helmet.isDamageable()) {
                final Armor armor = equipment.helmet;
                armor.durability = (int) (armor.durability - wearPercent / 100.0 * equipment.helmet.maxDurability);
                if (equipment.helmet.durability <= 0) {
                    equipment.helmet.durability = 0;
                    broken = 1;
                }
            }
            if (equipment.chestplate != null && equipment.chestplate.isDamageable()) {
                final Armor armor2 = equipment.chestplate;
                armor2.durability = (int) (armor2.durability - wearPercent / 100.0 * equipment.chestplate.maxDurability);
                if (equipment.chestplate.durability <= 0) {
                    equipment.chestplate.durability = 0;
                    broken = 1;
                }
            }
            if (equipment.gloves != null && equipment.gloves.isDamageable()) {
                final Armor armor3 = equipment.gloves;
                armor3.durability = (int) (armor3.durability - wearPercent / 100.0 * equipment.gloves.maxDurability);
                if (equipment.gloves.durability <= 0) {
                    equipment.gloves.durability = 0;
                    broken = 1;
                }
            }
            if (equipment.cape != null && equipment.cape.isDamageable()) {
                final Armor armor4 = equipment.cape;
                armor4.durability = (int) (armor4.durability - wearPercent / 100.0 * equipment.cape.maxDurability);
                if (equipment.cape.durability <= 0) {
                    equipment.cape.durability = 0;
                    broken = 1;
                }
            }
            if (equipment.boots != null && equipment.boots.isDamageable()) {
                final Armor armor5 = equipment.boots;
                armor5.durability = (int) (armor5.durability - wearPercent / 100.0 * equipment.boots.maxDurability);
                if (equipment.boots.durability <= 0) {
                    equipment.boots.durability = 0;
                    broken = 1;
                }
            }
            if (broken != 0)
                this.selfInfo.refresh();
        }
        // Hero frames for the own look are checked on every death message, whoever died.
        if (UnitSprite.frames[(this.selfInfo.classIndex << 1)
                + this.selfInfo.genderIndex][this.selfInfo.appearance][0] == null)
            AssetLoader.load(new StringBuilder("hero:")
                    .append(this.selfInfo.classIndex).append(this.selfInfo.genderIndex)
                    .append(this.selfInfo.appearance).toString());
        // Runs for any matching unit, not only the hero; a death for an unknown id stops here.
        if (uNode == null)
            return;
        uNode.setBaseValue(0);
        // When the hero dies without being the target, only the mode resets.
        if (uNode == this.target) {
            this.target = null;
            this.targetMode = 0;
        } else if (uNode == this.hero)
            this.targetMode = 0;
        this.host.getContext().getTeamPanel()
                .updateHp(id, uNode.getBaseValue());
    }

    /**
     * When the hero is hit, each equipped weapon and armour piece with durability left loses one
     * point; the pet slot is not touched, and any piece reaching 0 refreshes the player. The unit
     * then shows hpAfter and floats damage as type 0 and extraDamage as type 1, both only while
     * damage is below 65535. A fatal hit on the target clears target and mode.
     */
    public final void applyUnitDamage(int targetId, int hpAfter, int damage, int extraDamage,
            int delay) {
        UnitSprite uNode;
        if ((uNode = this.findHero(targetId)) == this.hero) {
            int flag = 0;
            final PlayerEquipment equipment = this.selfInfo.equipment;
            if (equipment.secondaryWeapon != null
                    && equipment.secondaryWeapon.durability > 0) {
                --equipment.secondaryWeapon.durability;
                if (equipment.secondaryWeapon.durability <= 0) {
                    flag = 1;
                }
            }
            if (equipment.primaryWeapon != null
                    && equipment.primaryWeapon.durability > 0) {
                --equipment.primaryWeapon.durability;
                if (equipment.primaryWeapon.durability <= 0) {
                    flag = 1;
                }
            }
            if (equipment.tertiaryWeapon != null
                    && equipment.tertiaryWeapon.durability > 0) {
                --equipment.tertiaryWeapon.durability;
                if (equipment.tertiaryWeapon.durability <= 0) {
                    flag = 1;
                }
            }
            if (equipment.quaternaryWeapon != null
                    && equipment.quaternaryWeapon.durability > 0) {
                --equipment.quaternaryWeapon.durability;
                if (equipment.quaternaryWeapon.durability <= 0) {
                    flag = 1;
                }
            }
            if (equipment.helmet != null
                    && equipment.helmet.durability > 0) {
                --equipment.helmet.durability;
                if (equipment.helmet.durability <= 0) {
                    flag = 1;
                }
            }
            if (equipment.chestplate != null
                    && equipment.chestplate.durability > 0) {
                --equipment.chestplate.durability;
                if (equipment.chestplate.durability <= 0) {
                    flag = 1;
                }
            }
            if (equipment.gloves != null
                    && equipment.gloves.durability > 0) {
                --equipment.gloves.durability;
                if (equipment.gloves.durability <= 0) {
                    flag = 1;
                }
            }
            if (equipment.cape != null
                    && equipment.cape.durability > 0) {
                --equipment.cape.durability;
                if (equipment.cape.durability <= 0) {
                    flag = 1;
                }
            }
            if (equipment.boots != null
                    && equipment.boots.durability > 0) {
                --equipment.boots.durability;
                if (equipment.boots.durability <= 0) {
                    flag = 1;
                }
            }
            if (flag != 0) {
                this.selfInfo.refresh();
            }
            if (UnitSprite.frames[(this.selfInfo.classIndex << 1)
                    + this.selfInfo.genderIndex][this.selfInfo.appearance][0] == null) {
                AssetLoader.load(
                        new StringBuilder("hero:").append(this.selfInfo.classIndex).append(this.selfInfo.genderIndex).append(this.selfInfo.appearance)
                                .toString());
            }
        }
        if (uNode != null) {
            uNode.setBaseValue(hpAfter);
            if (damage > 0 && damage < 65535) {
                uNode.addFloatingNumber(0, damage, delay);
            }
            if (extraDamage > 0 && damage < 65535) {
                uNode.addFloatingNumber(1, extraDamage, delay);
            }
            if (uNode == this.target && hpAfter <= 0) {
                this.target = null;
                this.targetMode = 0;
            }
            this.host.getContext().getTeamPanel().updateHp(targetId, uNode.getBaseValue());
        }
    }

    /**
     * Overwrites level, hp and maxHp, drops pending floats, plays effect type 6 on the unit's cell
     * as refreshSelf does and passes level and maximum to the team panel.
     */
    public final void setUnitVitals(int n, int level, int hp,
            int maxHp) {
        UnitSprite pNode;
        if ((pNode = this.findHero(n)) == null)
            return;
        final ClassNames actor;
        (actor = pNode.getInfo()).hp = hp;
        actor.maxHp = maxHp;
        actor.level = level;
        pNode.setBaseValue(actor.hp);
        pNode.clearFloatingNumbers();
        this.addEffect(0, actor.cellX, actor.cellY, 6, 0, 600);
        this.host.getContext().getTeamPanel()
                .updateVitals(n, level, maxHp);
    }

    /**
     * Stores guild id, rank, badge and name in the unit's info; unknown ids are ignored.
     */
    public final void setUnitTitle(int n, int guildId, int guildRank,
            int guildBadge, String guildName) {
        UnitSprite pNode;
        if ((pNode = this.findHero(n)) == null)
            return;
        final ClassNames info;
        (info = pNode.getInfo()).guildId = guildId;
        info.guildRank = guildRank;
        info.guildBadge = guildBadge;
        info.guildName = guildName;
    }

    /**
     * Non-empty chat text is what onMouse tests before sending the same request as
     * openPersonalShop. For the hero, setting text marks the stall panel opened and an empty
     * string marks it closed.
     */
    public final void setUnitChat(int n, String chatText) {
        UnitSprite pNode;
        if ((pNode = this.findHero(n)) == null)
            return;
        final ClassNames node;
        (node = pNode.getInfo()).chatText = chatText;
        if (node == this.selfInfo) {
            if (chatText.length() > 0) {
                this.host.getContext().getStallPanel()
                        .markOpened();
                return;
            }
            this.host.getContext().getStallPanel()
                    .markClosed();
        }
    }

    /**
     * Plays the gathering animation (state 5) from the unit toward the resource with that id,
     * facing it; nothing happens unless both are known.
     */
    public final void moveUnitToGround(int id, int resourceId, int duration) {
        final UnitSprite pNode = this.findHero(id);
        Nameplate resourceNode = null;
        for (int i = 0, n = this.resources.size(); i < n; ++i) {
            final Nameplate candidate;
            if ((candidate = (Nameplate) this.resources.get(i)).getActor().id == resourceId) {
                resourceNode = candidate;
                break;
            }
        }
        if (pNode != null && resourceNode != null) {
            final ClassNames actor = pNode.getInfo();
            final Actor2 resource = resourceNode.getActor();
            actor.facing = Step.directionTo(actor.cellX, actor.cellY,
                    resource.cellX, resource.cellY);
            pNode.startAnim(5, actor.cellX, actor.cellY,
                    resource.cellX, resource.cellY, actor.facing, duration);
        }
    }

    /**
     * Per-tick logic, given the current time. Outside the lock it settles the attack-motion flag;
     * inside it centres the view on the hero and plans one action for targetMode when the hero is
     * alive, MovementTiming reports motion state 0 for the mode and sceneReady is set. The goal
     * cell is the target's pixel position, or the mouse's, divided by 40 and 30, e.g. pixel
     * (215,95) is cell (5,3). The shortcut bar ticks on every call once a world exists.
     */
    public final void update(long now) {
        // The flag from moveUnit ends when the hero leaves state 2; if a walk (mode 6) is already
        // ordered, the attack motion is cut off and the step may go out at once.
        if (this.anyingPhysicalAttackMotion && this.hero != null) {
            if (this.hero.getState() != 2) {
                this.anyingPhysicalAttackMotion = false;
            } else if (this.targetMode == 6) {
                this.nextMoveTime = 0L;
                this.hero.stopAnim();
                this.anyingPhysicalAttackMotion = false;
            }
        }
        synchronized (this) {
            if (this.world == null) {
                return;
            }
            this.world.centerOn(this.hero.getPixelX(), this.hero
                    .getPixelY());
            planning: {
                if (this.hero.getBaseValue() > 0
                        && MovementTiming.motionStateForPlanning(this.hero, this.targetMode) == 0
                        && this.sceneReady) {
                    final SceneNode hovered = this.world.getHoverNode();
                    final int mapX;
                    final int mapY;
                    if (this.target != null) {
                        mapX = this.target.getPixelX() / 40;
                        mapY = this.target.getPixelY() / 30;
                    } else {
                        mapX = this.world.getMouseX() / 40;
                        mapY = this.world.getMouseY() / 30;
                    }
                    // Attack: in range means both axis distances within attackRange, e.g. range 1
                    // from (5,5) covers (4..6, 4..6). Attacks are spaced by attackTime plus
                    // attackDelay, e.g. 600 + 400 gives one every 1000. Out of range the hero
                    // steps toward the target; with no target it waits.
                    if (this.targetMode == 1) {
                        if (Math.abs(this.selfInfo.cellX - mapX) <= this.selfInfo.attackRange
                                && Math.abs(this.selfInfo.cellY - mapY) <= this.selfInfo.attackRange) {
                            if (now > this.nextSkillTime) {
                                if (this.target instanceof ActorSprite) {
                                    this.host.getServer().sendMonsterAttack(
                                            ((ActorSprite) this.target).getInfo().id);
                                } else {
                                    // With no actor target the attack becomes a move request for
                                    // the goal cell.
                                    this.host.getServer().sendMoveTo(
                                            mapX, mapY);
                                }
                                this.nextSkillTime = now
                                        + this.selfInfo.attackTime
                                        + this.selfInfo.attackDelay;
                                // Plays the hero's own attack locally without waiting for the
                                // server.
                                this.moveUnit(this.selfInfo.id,
                                        mapX, mapY,
                                        this.selfInfo.attackTime, 0);
                            }
                        } else if (this.target != null && now > this.nextMoveTime) {
                            this.stepToward(mapX, mapY);
                        }
                    } else if (this.targetMode == 5) {
                        // Gathering: the item in the pet slot must match the resource's tool type,
                        // have durability left and be within range + 1 cells on both axes; each
                        // failure shows a notice and ends the mode. On success the mode stays 5,
                        // so the request repeats on later ticks that pass the planning test.
                        final EquipmentItem skillDef = this.selfInfo.equipment.pet;
                        if (!(this.target instanceof Nameplate)) {
                            this.host
                                    .getNotifier()
                                    .show("你的目标不是可采集的资源",
                                            268435455);
                            this.targetMode = 0;
                        } else {
                            final Nameplate carbriefnfo = (Nameplate) this.target;
                            final Actor2 cbInfo = carbriefnfo.getActor();
                            if (skillDef == null) {
                                this.host
                                        .getNotifier()
                                        .show("你无法用空手来采集",
                                                268435455);
                                this.targetMode = 0;
                            } else if (skillDef.toolType != cbInfo.toolType) {
                                this.host
                                        .getNotifier()
                                        .show("嘿！你手上的工具不对", -1);
                                this.targetMode = 0;
                            } else if (skillDef.durability <= 0) {
                                this.host
                                        .getNotifier()
                                        .show("你手上的工具耐久已经为0",
                                                268435455);
                                this.targetMode = 0;
                            } else if (Math.abs(this.selfInfo.cellX
                                    - mapX) <= skillDef.range + 1
                                    && Math.abs(this.selfInfo.cellY
                                            - mapY) <= skillDef.range + 1) {
                                this.host.getServer()
                                        .sendItemUse(cbInfo.id);
                            } else {
                                this.host
                                        .getNotifier()
                                        .show("距离太远，你的工具没有那么长的使用距离",
                                                268435455);
                                this.targetMode = 0;
                            }
                        }
                    } else if (this.targetMode == 2 && now > this.nextMoveTime) {
                        this.stepToward(mapX, mapY);
                    } else if (this.targetMode == 3 && this.pendingSkill != null) {
                        // Kind-2 skills with targetType 0, or 2 with no actor hovered, go out at
                        // once on the hero's own id wherever the goal is. Other skills need the
                        // goal within castRange on both axes, otherwise the hero walks toward it.
                        if (this.pendingSkill.kind == 2
                                && ((TargetSkill) this.pendingSkill).targetType == 0) {
                            this.host
                                    .getServer().sendRequestPos(
                                            this.pendingSkill.skillId,
                                            this.selfInfo.id);
                            this.targetMode = 0;
                            this.nextSkillTime = now
                                    + this.selfInfo.attackTime
                                    + this.selfInfo.attackDelay;
                            this.nextMoveTime = now
                                    + this.selfInfo.attackTime;
                        } else if (this.pendingSkill.kind == 2
                                && ((TargetSkill) this.pendingSkill).targetType == 2
                                && !(hovered instanceof ActorSprite)) {
                            this.host
                                    .getServer().sendRequestPos(
                                            this.pendingSkill.skillId,
                                            this.selfInfo.id);
                            this.targetMode = 0;
                            this.nextSkillTime = now
                                    + this.selfInfo.attackTime
                                    + this.selfInfo.attackDelay;
                            this.nextMoveTime = now
                                    + this.selfInfo.attackTime;
                        } else if (Math.abs(this.selfInfo.cellX
                                - mapX) <= this.pendingSkill.castRange
                                && Math.abs(this.selfInfo.cellY
                                        - mapY) <= this.pendingSkill.castRange) {
                            this.targetMode = 0;
                            if (!this.walkGrid.isWalkable(
                                    mapX, mapY)) {
                                this.hero.showBanner("无法攻击该位置",
                                        -65536);
                            } else if (this.pendingSkill.manaCost > this.selfInfo
                                    .mana) {
                                this.hero.showBanner("魔法力不足",
                                        -65536);
                                // Non-class-1 heroes go back to attacking an actor target after a
                                // failed kind-1 skill.
                                if (this.selfInfo.classIndex != 1
                                        && this.target instanceof ActorSprite
                                        && this.pendingSkill.kind == 1) {
                                    this.targetMode = 1;
                                }
                            } else if (this.pendingSkill.recastTime < 24) {
                                this.hero.showBanner("技能冷却中，无法施放",
                                        -65536);
                                if (this.selfInfo.classIndex != 1
                                        && this.target instanceof ActorSprite
                                        && this.pendingSkill.kind == 1) {
                                    this.targetMode = 1;
                                }
                            } else {
                                // The current target is used, else the hovered actor when the
                                // skill needs one or is kind 1; kind-2 skills with targetType 0,
                                // or 2 with nothing hovered, go to the hero. Monsters get
                                // sendRequestArea and players sendRequestPos; with neither the
                                // banner shows and planning stops before the timers are set.
                                // Skills with targetKind 0 go to the goal cell.
                                SceneNode sNode3 = this.target;
                                if (this.target == null
                                        && (this.pendingSkill.targetKind > 0 || this.pendingSkill.kind == 1)
                                        && hovered instanceof ActorSprite) {
                                    sNode3 = hovered;
                                }
                                if (this.pendingSkill.targetKind > 0) {
                                    TargetSkill targetSkill;
                                    if (this.pendingSkill.kind == 2
                                            && ((targetSkill = (TargetSkill) this.pendingSkill).targetType == 0
                                                    || targetSkill.targetType == 2 && hovered == null)) {
                                        sNode3 = this.hero;
                                    }
                                    if (sNode3 instanceof MonsterSprite) {
                                        this.host
                                                .getServer()
                                                .sendRequestArea(
                                                        this.pendingSkill.skillId,
                                                        ((MonsterSprite) sNode3)
                                                                .getData().id);
                                    } else {
                                        if (!(sNode3 instanceof UnitSprite)) {
                                            this.hero.showBanner("没有选择法术施放目标",
                                                    -65536);
                                            break planning;
                                        }
                                        this.host
                                                .getServer()
                                                .sendRequestPos(
                                                        this.pendingSkill.skillId,
                                                        ((UnitSprite) sNode3)
                                                                .getInfo().id);
                                    }
                                } else {
                                    this.host.getServer()
                                            .sendLocate(
                                                    this.pendingSkill.skillId,
                                                    mapX, mapY);
                                }
                                // As after a failure, non-class-1 heroes resume attacking an actor
                                // target after a kind-1 skill; both timers restart from now.
                                if (this.selfInfo.classIndex != 1
                                        && this.target instanceof ActorSprite
                                        && this.pendingSkill.kind == 1) {
                                    this.targetMode = 1;
                                }
                                this.nextSkillTime = now
                                        + this.selfInfo.attackTime
                                        + this.selfInfo.attackDelay;
                                this.nextMoveTime = now
                                        + this.selfInfo.attackTime;
                            }
                        } else if (now > this.nextMoveTime) {
                            this.stepToward(mapX, mapY);
                        }
                    } else if (this.targetMode == 4 && this.target != null) {
                        if (this.selfInfo.cellX == mapX
                                && this.selfInfo.cellY == mapY) {
                            this.host.getServer()
                                    .sendAddItem(mapX, mapY);
                            this.target = null;
                            this.targetMode = 0;
                        } else if (now > this.nextMoveTime) {
                            this.stepToward(mapX, mapY);
                        }
                    } else if (this.targetMode == 6 && now > this.nextMoveTime) {
                        this.stepToward(this.targetCellX, this.targetCellY);
                    } else if (now > this.nextMoveTime) {
                        int destX = this.selfInfo.cellX;
                        int destY = this.selfInfo.cellY;
                        if (this.shiftHeld) {
                            destX = this.world.getMouseX()
                                    / this.world.getCellWidth();
                            destY = this.world.getMouseY()
                                    / this.world.getCellHeight();
                        }
                        final int packed = destX | destY << 16;
                        this.stepToward(packed & 0xffff,
                                packed >> 16);
                    }
                }
            }
            // A null equipment record is replaced with an empty one so later reads of its slots
            // find an object.
            if (this.selfInfo.equipment == null) {
                this.selfInfo.equipment = new PlayerEquipment();
                System.out.println(
                        this.selfInfo.equipment);
            }
            this.host.getContext().getShortcutBar()
                    .tick(now);
            return;
        }
    }

    /**
     * Linear scan by id; null when no monster has it. findNpc works the same way over npcs.
     */
    private MonsterSprite findMonster(int id) {
        MonsterSprite monsterSprite;
        for (int i = 0, n = this.monsters.size(); i < n; ++i)
            if ((monsterSprite = (MonsterSprite) this.monsters
                    .get(i)).getData().id == id) {
                return monsterSprite;
            }
        return null;
    }

    private NpcSprite findNpc(int id) {
        NpcSprite npcSprite;
        for (int i = 0, n = this.npcs.size(); i < n; ++i)
            if ((npcSprite = (NpcSprite) this.npcs.get(i))
                    .getData().id == id)
                return npcSprite;
        return null;
    }

    /**
     * The own id maps to the hero sprite; other ids are searched in players, null when absent.
     */
    private UnitSprite findHero(int n) {
        if (n == this.selfInfo.id) {
            return this.hero;
        }
        UnitSprite uNode;
        for (int i = 0, size = this.players.size(); i < size; ++i)
            if ((uNode = (UnitSprite) this.players
                    .get(i)).getInfo().id == n) {
                return uNode;
            }
        return null;
    }

    public final ObjectList getPlayers() {
        return this.players;
    }

    public final ObjectList getMonsters() {
        return this.monsters;
    }

    /**
     * Orders a walk for update's mode 6; the step still waits for the usual planning conditions.
     */
    public final void moveTowardCell(int cellX, int cellY) {
        this.targetMode = 6;
        this.targetCellX = cellX;
        this.targetCellY = cellY;
    }

    /**
     * Takes one predicted step toward the cell. Nothing happens when already there, or when the
     * goal is a neighbouring cell, diagonals included, that isPositionFree reports taken, so the
     * hero stops beside a unit. The path finder returns a direction index into Step.DX and
     * Step.DY, negative when there is no step. The hero walks locally for a duration from
     * walkSpeed plus walkBonus, the cell updates at once, the direction goes to the server and
     * planning waits for the server's answer.
     */
    private void stepToward(int cellX, int cellY) {
        if (cellX == this.selfInfo.cellX
                && cellY == this.selfInfo.cellY)
            return;
        if (Math.abs(cellX - this.selfInfo.cellX) < 2
                && Math.abs(cellY - this.selfInfo.cellY) < 2
                && !this.isPositionFree(cellX, cellY))
            return;
        final int dig;
        if ((dig = this.pathFinder.findPathStep(
                this.selfInfo.cellX, this.selfInfo.cellY,
                cellX, cellY, this)) < 0)
            return;
        // Kept for moveSelfTo, which turns the hero along this step.
        this.lastCellX = this.selfInfo.cellX;
        this.lastCellY = this.selfInfo.cellY;
        final int digx, digy;
        digx = this.selfInfo.cellX
                + Step.DX[dig];
        digy = this.selfInfo.cellY
                + Step.DY[dig];
        this.hero.walkTo(this.selfInfo.cellX,
                this.selfInfo.cellY, digx, digy, MovementTiming.clientStepDuration(this.selfInfo.walkSpeed + this.selfInfo.walkBonus));
        this.selfInfo.cellX = digx;
        this.selfInfo.cellY = digy;
        this.host.getServer().sendMapLeave(dig);
        this.sceneReady = false;
    }

    /**
     * Returns cached bytes by path, else reads through the host's resources; only non-null results
     * are cached, so a failed read is tried again on the next load.
     */
    private byte[] loadResource(String resId) {
        if (byteCache.containsKey(resId)) {
            return (byte[]) byteCache
                    .get(resId);
        }
        final byte[] data;
        if ((data = this.host.getResources()
                .loadBytes(resId)) != null) {
            byteCache.put(resId, data);
        }
        return data;
    }

    /**
     * Drops players, monsters, ground items and effects outside the sight square around the hero,
     * deactivating their sprites and clearing target references to them. After each removeAt the
     * index steps back and the count shrinks, so the element shifted into that slot is still
     * checked. Effects are placed by pixel position, divided by 40 and 30 to get a cell.
     */
    private void removeDistantEntities() {
        int M;
        UnitSprite pNode;
        int mx, my, mapX, mapY, mapH;
        for (M = this.players.size(), mx = this.hero
                .getInfo().cellX, my = this.hero
                .getInfo().cellY, mapX = 0; mapX < M; ++mapX) {
            if (!this.isInSight(
                    (pNode = (UnitSprite) this.players
                            .get(mapX)).getInfo().cellX,
                    pNode.getInfo().cellY, mx, my)) {
                pNode.setActive(false);
                this.players.removeAt(mapX--);
                --M;
                if (pNode == this.target) {
                    this.target = null;
                    this.targetMode = 0;
                }
                if (pNode == this.lastTarget) {
                    this.lastTarget = null;
                }
            }
        }
        MonsterSprite sNode;
        for (M = this.monsters.size(), mapX = 0; mapX < M; ++mapX) {
            if (!this.isInSight((sNode = (MonsterSprite) this.monsters
                    .get(mapX)).getData().cellX,
                    sNode.getData().cellY, mx, my)) {
                sNode.setActive(false);
                this.monsters.removeAt(mapX--);
                --M;
                if (sNode == this.target) {
                    this.target = null;
                    this.targetMode = 0;
                }
                if (sNode == this.lastTarget) {
                    this.lastTarget = null;
                }
            }
        }
        GroundItem groundItem;
        GroundLootLabel groundItemNode;
        for (mapY = this.items.size(), mapH = 0; mapH < mapY; ++mapH) {
            if (!this.isInSight(
                    (groundItem = (groundItemNode = (GroundLootLabel) this.items
                            .get(mapH)).getItem()).cellX,
                    groundItem.cellY, mx, my)) {
                groundItemNode.setActive(false);
                this.items.removeAt(mapH--);
                --mapY;
                if (groundItemNode == this.target) {
                    this.target = null;
                    this.targetMode = 0;
                }
            }
        }
        SpriteEffect spriteEffect;
        for (mapX = this.effects.size(), mapY = 0; mapY < mapX; ++mapY) {
            if (!this.isInSight(
                    (spriteEffect = (SpriteEffect) this.effects.get(mapY))
                            .getPixelX() / 40,
                    spriteEffect.getPixelY() / 30,
                    this.selfInfo.cellX,
                    this.selfInfo.cellY)) {
                spriteEffect.setActive(false);
                this.effects.removeAt(mapY--);
                --mapX;
            }
        }
    }

    /**
     * Opens the command menu for the current target at screen point (n, n2) and records the target
     * in lastTarget for actionPerformed; the hero gets none. Players and the ground get menus by
     * gmLevel (above 1, above 0, else basic), monsters the full menu only above 1, NPCs a menu
     * only above 1. A tag named like the hero's guild gets the sign menu, full for rank 2, and
     * other tags the guild menu.
     */
    private void openActionMenu(int n, int n2) {
        final SceneNode target;
        if ((target = this.target) == this.hero) {
            return;
        }
        this.lastTarget = target;
        if (target instanceof UnitSprite) {
            if (this.selfInfo.gmLevel > 1) {
                this.viewport.showMenu(SceneController.personalGmMenuCnLabels,
                        SceneController.personalGmMenuKeys, this, n, n2);
            } else if (this.selfInfo.gmLevel > 0) {
                this.viewport.showMenu(
                        SceneController.personalMenuCnLabels,
                        SceneController.personalMenuKeys, this, n, n2);
            } else {
                this.viewport.showMenu(SceneController.playerMenuCnLabels,
                        SceneController.playerMenuKeys, this, n, n2);
            }
        } else if (target instanceof MonsterSprite) {
            if (this.selfInfo.gmLevel > 1) {
                this.viewport.showMenu(SceneController.monsterMenuCnLabels,
                        SceneController.monsterMenuKeys, this, n, n2);
            } else {
                this.viewport.showMenu(
                        SceneController.monsterBasicMenuCnLabels,
                        SceneController.monsterBasicMenuKeys, this, n, n2);
            }
        } else if (target instanceof NpcSprite) {
            if (this.selfInfo.gmLevel > 1) {
                this.viewport.showMenu(SceneController.npcMenuCnLabels, SceneController.npcMenuKeys,
                        this, n, n2);
            }
        } else if (target instanceof CombatTag) {
            final Npc sign = (Npc) ((CombatTag) target).getInfo();
            if (this.selfInfo.guildName != null && this.selfInfo.guildName.equals(sign.name)) {
                if (this.selfInfo.guildRank == 2) {
                    this.viewport.showMenu(SceneController.signMenuCnLabels,
                            SceneController.signMenuKeys, this, n, n2);
                } else {
                    this.viewport.showMenu(SceneController.signBasicMenuCnLabels,
                            SceneController.signBasicMenuKeys, this, n, n2);
                }
            } else {
                this.viewport.showMenu(SceneController.guildMenuCnLabels, SceneController.guildMenuKeys,
                        this, n, n2);
            }
        } else if (target == null) {
            if (this.selfInfo.gmLevel > 1) {
                this.viewport
                        .showMenu(SceneController.groundGmMenuCnLabels,
                                SceneController.groundGmMenuKeys, this, n, n2);
            } else if (this.selfInfo.gmLevel > 0) {
                this.viewport.showMenu(
                        SceneController.groundAdminMenuCnLabels,
                        SceneController.groundAdminMenuKeys, this, n, n2);
            } else {
                this.viewport.showMenu(
                        SceneController.groundMenuCnLabels,
                        SceneController.groundMenuKeys, this, n, n2);
            }
        }
    }
}
