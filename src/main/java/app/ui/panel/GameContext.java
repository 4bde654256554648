package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.equipment.Skill;
import app.ui.BasePanel;
import app.ui.MenuLayer;
import app.ui.RenderCanvas;
import app.ui.ResourceLoader;
import app.ui.RootPane;
import app.ui.Sprite;
import app.ui.TextLabel;
import app.ui.Widget;
import game.PlayerProfileClient;
import game.QualityIconBorder;
import game.WingClient;

/**
 * The in-game UI root that GameController.getContext() returns: the widget every screen and window
 * is added to. Its static side holds the shared UI sprite sheets and the draw helpers for window
 * frames, item slots, icons and numbers. Windows are made when first asked for, by the message
 * thread or the event thread, so the getters that make them hold the tree lock (which adding a
 * window takes anyway): each is made once.
 */
public final class GameContext extends Widget {

    /** Close states, scroll arrows and thumb, top-bar and HUD parts. */
    public static Sprite uiAtlas;
    /** 24x24 icons: items (30 per row from the top), buffs at y 420, skills at y 480, wings at y 630, effects at y 690. */
    public static Sprite iconSheet;

    private final GameController controller;

    public GameContext(GameController controller) {
        this.controller = controller;
        // The sheets are static, so every instance and the static helpers share them; a later
        // instance reuses what is loaded.
        loadSheets();
    }

    public final GameController getController() {
        return this.controller;
    }

    /** Loads the sheets through the sprite loader; a sheet already loaded is kept. */
    public static void loadSheets() {
        // Each sheet is loaded only while it is null, so repeated calls cost nothing once both are
        // in.
        if (uiAtlas == null) {
            uiAtlas = ResourceLoader.DEFAULT.get("image/ui/ui.png");
        }
        if (iconSheet == null) {
            iconSheet = ResourceLoader.DEFAULT.get("image/ui/icons.png");
        }
    }

    /** A window background with a border and its title centred in the 30-pixel title strip. */
    public static void drawWindow(RenderCanvas canvas, String title, int width, int height) {
        // Background first, then the title strip, then the two frames, so the border stays on top.
        canvas.shadeRect(0, 0, width, height, 0xF0181C24);
        canvas.shadeRect(2, 2, width - 4, 26, 0xFF2C3444);
        canvas.drawFrame(0, 0, width, height, 0xFF8C7850);
        canvas.drawFrame(1, 1, width - 2, height - 2, 0xFF3C3428);
        if (title != null) {
            // At y 9 the text sits inside the 30-pixel title strip.
            canvas.drawString(title, (width - TextLabel.measureText(title)) / 2, 9, 0xFFFFE8A0);
        }
    }

    /** The frame of one item slot; the item inside is drawn at +2,+1. */
    public static void drawSlot(RenderCanvas canvas, int x, int y) {
        // A 26x26 frame around a 24x24 icon drawn at +2,+1.
        canvas.shadeRect(x, y, 26, 26, 0xFF10141C);
        canvas.drawFrame(x, y, 26, 26, 0xFF5C5440);
    }

    public static void drawItem(RenderCanvas canvas, Item item, int x, int y) {
        drawItem(canvas, item, x, y, true);
    }

    /**
     * The item's icon, its quality border, the stack count over the border and last the mask of a
     * restricted item, which covers the border too. The feature clients draw the icons they own
     * (ItemIconClient, mounts, treasures, auras, wings) with their own count and mask; the others
     * come from the icon sheet (iconIndex is 1-based, 30 icons of 24 pixels a row).
     */
    public static void drawItem(RenderCanvas canvas, Item item, int x, int y, boolean showCount) {
        if (item == null) {
            return;
        }
        // When the wing client drew the icon, only the quality border is added here.
        if (WingClient.drawItemIcon(canvas, item, x, y, showCount)) {
            QualityIconBorder.draw(canvas, item, x, y);
            return;
        }
        // An iconIndex of 0 or less draws no icon, but the border, count and mask still draw.
        // Example: iconIndex 32 gives index 31, read at (24, 24): second row, second column.
        int index = item.iconIndex - 1;
        if (iconSheet != null && index >= 0) {
            canvas.drawSpriteRegion(iconSheet, x, y, index % 30 * 24, index / 30 * 24, 24, 24);
        }
        QualityIconBorder.draw(canvas, item, x, y);
        // An unstackable item (limit 1) shows no count.
        if (showCount && item.maxStack != 1 && item.count > 1) {
            canvas.drawString(String.valueOf(item.count), x, y, 0xFFFFFFFF);
        }
        // The mask needs both a restriction other than -1 and restrictionState 0.
        if (item.restriction != -1 && item.restrictionState == 0) {
            QualityIconBorder.mask(canvas, x, y, 24, 24, 0x90FF0000, item);
        }
    }

    public static void drawSkillIcon(RenderCanvas canvas, Skill skill, int x, int y) {
        // Skills lie in one row at y 480, so skill 3 is read at x 48. A skillId of 0 or less draws
        // nothing.
        if (skill != null && iconSheet != null && skill.skillId > 0) {
            canvas.drawSpriteRegion(iconSheet, x, y, (skill.skillId - 1) * 24, 480, 24, 24);
        }
    }

    /** Draws the number and returns its width in pixels. */
    public static int drawNumber(RenderCanvas canvas, int value, int x, int y) {
        String text = String.valueOf(value);
        canvas.drawString(text, x, y, 0xFFFFFFFF);
        // The width lets the caller place what follows right after the number.
        return TextLabel.measureText(text);
    }

    /** One text column of a table row; a null value draws nothing. */
    public static void drawField(RenderCanvas canvas, String text, int x, int y, int color) {
        if (text != null) {
            canvas.drawString(text, x, y, color);
        }
    }

    // The in-game windows and bars, each made and added on first use.
    private InventoryPanel inventory;
    private GuildPanel guildPanel;
    private ChatPanel chatPanel;
    private SceneHeader statusBar;
    private MapPanel mapPanel;
    private ClassPanel classPanel;
    private StorePanel storePanel;
    private SellPanel sellPanel;
    private ShortcutBar shortcutBar;
    private TeamPanel teamPanel;
    private QuestPanel questPanel;
    private ExchangePanel exchangePanel;
    private PersonalShopPanel personalShop;
    private StallPanel stallPanel;
    private MailFriendPanel friendPanel;
    private DialogPanel dialogPanel;
    private SkillPanel skillPanel;
    private WhisperPanel whisperPanel;
    private GiftChatPanel giftChatPanel;
    private ServiceMenu serviceMenu;
    private ForgePanel forge;
    private DepotPanel depotPanel;
    private PlayerTable playerTable;
    private SkillManager skillManager;

    public final InventoryPanel getInventory() {
        // The lock is held through construction and add, so two threads asking at once get the
        // same window, added once.
        synchronized (this.getTreeLock()) {
            if (this.inventory == null) {
                this.inventory = new InventoryPanel(this.controller);
                this.add(this.inventory);
            }
            return this.inventory;
        }
    }

    public final GuildPanel getEquipment() {
        synchronized (this.getTreeLock()) {
            if (this.guildPanel == null) {
                this.guildPanel = new GuildPanel(this.controller);
                this.add(this.guildPanel);
            }
            return this.guildPanel;
        }
    }

    public final ChatPanel getChatPanel() {
        synchronized (this.getTreeLock()) {
            if (this.chatPanel == null) {
                this.chatPanel = new ChatPanel(this.controller);
                this.add(this.chatPanel);
            }
            return this.chatPanel;
        }
    }

    public final SceneHeader getStatusBar() {
        synchronized (this.getTreeLock()) {
            if (this.statusBar == null) {
                // getChatPanel is called while this thread holds the lock. Java monitors are
                // reentrant, so the nested getter doesn't block, and the chat panel is made and
                // added before the status bar.
                this.statusBar = new SceneHeader(this.getChatPanel());
                this.add(this.statusBar);
            }
            return this.statusBar;
        }
    }

    public final MapPanel getMapPanel() {
        synchronized (this.getTreeLock()) {
            if (this.mapPanel == null) {
                this.mapPanel = new MapPanel();
                this.add(this.mapPanel);
            }
            return this.mapPanel;
        }
    }

    public final ClassPanel getClassPanel() {
        synchronized (this.getTreeLock()) {
            if (this.classPanel == null) {
                this.classPanel = new ClassPanel();
                this.add(this.classPanel);
            }
            return this.classPanel;
        }
    }

    private PetStatusPanel petPanel;

    public final PetStatusPanel getPetPanel() {
        synchronized (this.getTreeLock()) {
            if (this.petPanel == null) {
                this.petPanel = new PetStatusPanel();
                this.add(this.petPanel);
            }
            return this.petPanel;
        }
    }

    public final StorePanel getStorePanel() {
        synchronized (this.getTreeLock()) {
            if (this.storePanel == null) {
                this.storePanel = new StorePanel(this.controller);
                this.add(this.storePanel);
            }
            return this.storePanel;
        }
    }

    private ShopPanel shopPanel;
    private RankPanel rankPanel;

    public final ShopPanel getShopPanel() {
        synchronized (this.getTreeLock()) {
            if (this.shopPanel == null) {
                this.shopPanel = new ShopPanel(this.controller);
                this.add(this.shopPanel);
            }
            return this.shopPanel;
        }
    }

    private AttributePanel attributePanel;

    /** The hero's attribute window, built on first use. */
    public final AttributePanel getAttributePanel() {
        synchronized (this.getTreeLock()) {
            if (this.attributePanel == null) {
                this.attributePanel = new AttributePanel(this.controller);
                this.add(this.attributePanel);
            }
            return this.attributePanel;
        }
    }

    private SettingsPanel settingsPanel;

    /** The system settings window, built on first use. */
    public final SettingsPanel getSettingsPanel() {
        synchronized (this.getTreeLock()) {
            if (this.settingsPanel == null) {
                this.settingsPanel = new SettingsPanel(this.controller);
                // build runs before add, so the window joins the tree already filled; the
                // navigation bar, top bar, profile and buff bars follow the same order.
                this.settingsPanel.build();
                this.add(this.settingsPanel);
            }
            return this.settingsPanel;
        }
    }

    public final RankPanel getRankPanel() {
        synchronized (this.getTreeLock()) {
            if (this.rankPanel == null) {
                this.rankPanel = new RankPanel(this.controller);
                this.rankPanel.a();
                this.add(this.rankPanel);
            }
            return this.rankPanel;
        }
    }

    public final SellPanel getSellPanel() {
        synchronized (this.getTreeLock()) {
            if (this.sellPanel == null) {
                this.sellPanel = new SellPanel(this.controller);
                this.add(this.sellPanel);
            }
            return this.sellPanel;
        }
    }

    public final ShortcutBar getShortcutBar() {
        synchronized (this.getTreeLock()) {
            if (this.shortcutBar == null) {
                this.shortcutBar = new ShortcutBar(this.controller);
                this.add(this.shortcutBar);
            }
            return this.shortcutBar;
        }
    }

    public final TeamPanel getTeamPanel() {
        synchronized (this.getTreeLock()) {
            if (this.teamPanel == null) {
                this.teamPanel = new TeamPanel(this.controller);
                this.add(this.teamPanel);
            }
            return this.teamPanel;
        }
    }

    public final QuestPanel getQuestPanel() {
        synchronized (this.getTreeLock()) {
            if (this.questPanel == null) {
                this.questPanel = new QuestPanel(this.controller);
                this.add(this.questPanel);
                // The quest tracker is its own child of this root, added right after its window.
                this.add(this.questPanel.tracker);
            }
            return this.questPanel;
        }
    }

    public final ExchangePanel getExchangePanel() {
        synchronized (this.getTreeLock()) {
            if (this.exchangePanel == null) {
                this.exchangePanel = new ExchangePanel(this.controller);
                this.add(this.exchangePanel);
            }
            return this.exchangePanel;
        }
    }

    public final PersonalShopPanel getPersonalShop() {
        synchronized (this.getTreeLock()) {
            if (this.personalShop == null) {
                this.personalShop = new PersonalShopPanel(this.controller);
                this.add(this.personalShop);
            }
            return this.personalShop;
        }
    }

    public final StallPanel getStallPanel() {
        synchronized (this.getTreeLock()) {
            if (this.stallPanel == null) {
                this.stallPanel = new StallPanel();
                this.add(this.stallPanel);
            }
            return this.stallPanel;
        }
    }

    public final MailFriendPanel getFriendPanel() {
        synchronized (this.getTreeLock()) {
            if (this.friendPanel == null) {
                this.friendPanel = new MailFriendPanel(this.controller);
                this.add(this.friendPanel);
            }
            return this.friendPanel;
        }
    }

    public final DialogPanel getDialogPanel() {
        synchronized (this.getTreeLock()) {
            if (this.dialogPanel == null) {
                this.dialogPanel = new DialogPanel();
                this.add(this.dialogPanel);
            }
            return this.dialogPanel;
        }
    }

    public final SkillPanel getSkillPanel() {
        synchronized (this.getTreeLock()) {
            if (this.skillPanel == null) {
                this.skillPanel = new SkillPanel(this.controller);
                this.add(this.skillPanel);
            }
            return this.skillPanel;
        }
    }

    public final WhisperPanel getWhisperPanel() {
        synchronized (this.getTreeLock()) {
            if (this.whisperPanel == null) {
                this.whisperPanel = new WhisperPanel(this.controller);
                this.add(this.whisperPanel);
            }
            return this.whisperPanel;
        }
    }

    public final GiftChatPanel getGiftChatPanel() {
        synchronized (this.getTreeLock()) {
            if (this.giftChatPanel == null) {
                this.giftChatPanel = new GiftChatPanel();
                this.add(this.giftChatPanel);
            }
            return this.giftChatPanel;
        }
    }

    public final ServiceMenu getServiceMenu() {
        synchronized (this.getTreeLock()) {
            if (this.serviceMenu == null) {
                this.serviceMenu = new ServiceMenu(this.controller);
                this.add(this.serviceMenu);
            }
            return this.serviceMenu;
        }
    }

    public final ForgePanel getForge() {
        synchronized (this.getTreeLock()) {
            if (this.forge == null) {
                this.forge = new ForgePanel(this.controller);
                this.add(this.forge);
            }
            return this.forge;
        }
    }

    public final DepotPanel getDepotPanel() {
        synchronized (this.getTreeLock()) {
            if (this.depotPanel == null) {
                this.depotPanel = new DepotPanel(this.controller);
                this.add(this.depotPanel);
            }
            return this.depotPanel;
        }
    }

    /**
     * The first commit's float menu is the root pane's popup-menu layer (MenuLayer, one of the
     * transient popup classes of ScaledGameApplet): open while the action menu shows.
     */
    public final MenuLayer getFloatMenu() {
        // This root has to sit two levels under a RootPane; any other nesting throws
        // ClassCastException.
        return ((RootPane) this.getParent().getParent()).getMenuLayer();
    }

    private BasePanel achievementPanel;

    /**
     * The window 1793 refreshes (the first commit's getAchievementPanel, not the guild window):
     * no code shows what it holds or what opens it, so it stays hidden.
     */
    public final BasePanel getAchievementPanel() {
        synchronized (this.getTreeLock()) {
            if (this.achievementPanel == null) {
                this.achievementPanel = new BasePanel();
                // Hidden before it is added, so it never shows.
                this.achievementPanel.setVisible(false);
                this.add(this.achievementPanel);
            }
            return this.achievementPanel;
        }
    }

    public final PlayerTable getPlayerListPanel() {
        synchronized (this.getTreeLock()) {
            if (this.playerTable == null) {
                this.playerTable = new PlayerTable(this.controller);
                this.add(this.playerTable);
            }
            return this.playerTable;
        }
    }

    public final SkillManager getSkillManager() {
        synchronized (this.getTreeLock()) {
            if (this.skillManager == null) {
                // Made under the lock like the windows, but never added to the tree.
                this.skillManager = new SkillManager(this, this.controller);
            }
            return this.skillManager;
        }
    }

    private TopBarPanel topBar;
    private StatusBar buffBar;
    private NavigationBar navigationBar;

    /** The bar of window buttons along the bottom of the game screen, with the auto-hang bar. */
    public final NavigationBar getNavigationBar() {
        synchronized (this.getTreeLock()) {
            if (this.navigationBar == null) {
                this.navigationBar = new NavigationBar(this.controller);
                this.navigationBar.build();
                this.add(this.navigationBar);
            }
            return this.navigationBar;
        }
    }

    /** The bar of buttons along the top of the game screen. */
    public final TopBarPanel getTopBar() {
        synchronized (this.getTreeLock()) {
            if (this.topBar == null) {
                this.topBar = new TopBarPanel(this.controller);
                this.topBar.addButtons();
                this.add(this.topBar);
            }
            return this.topBar;
        }
    }

    private ProfileBars profileBars;

    /** The hero's avatar, name, level and hp/mana bars (PlayerProfileClient's HUD). */
    public final Widget getProfileBars() {
        synchronized (this.getTreeLock()) {
            if (this.profileBars == null) {
                this.profileBars = new ProfileBars();
                this.profileBars.setSize(PlayerProfileClient.HUD_WIDTH, PlayerProfileClient.HUD_HEIGHT);
                this.profileBars.setProfile(this.controller.getPlayer());
                this.add(this.profileBars);
            }
            return this.profileBars;
        }
    }

    /** The hero's buff icons (StatusBar); refresh() sizes it to the active buffs. */
    public final Widget getBuffBar() {
        synchronized (this.getTreeLock()) {
            if (this.buffBar == null) {
                this.buffBar = new StatusBar(this.controller.getPlayer());
                this.buffBar.refresh();
                this.add(this.buffBar);
            }
            return this.buffBar;
        }
    }

    /**
     * Only its windows hold a point: elsewhere the map view underneath does, so a drag released
     * on the bare world is dropped on the map view (Viewport.acceptDrop).
     */
    public final boolean contains(int x, int y) {
        // Only visible children count, so a hidden window leaves its area to the map view. Child
        // bounds are in this root's coordinates, as x and y are.
        for (int i = 0; i < this.getComponentCount(); i++) {
            java.awt.Component child = this.getComponent(i);
            if (child.isVisible() && child.getBounds().contains(x, y)) {
                return true;
            }
        }
        return false;
    }

    /** The hero's numbers changed (exp, hp, states): the windows showing them are drawn again. */
    public final void refreshHero() {
        // The fields are tested directly instead of through the getters, so a refresh never
        // creates a window.
        if (this.inventory != null) {
            this.inventory.repaint();
        }
        if (this.buffBar != null) {
            this.buffBar.refresh();
        }
        // The root repaint covers the windows not named above.
        this.repaint();
    }

    /** The attack mode, shown on the scene header. */
    public final void showFightMode(int mode) {
        // This goes through the getter, so it creates the scene header, and with it the chat
        // panel, when they are missing.
        this.getStatusBar().setFightMode(mode);
    }
}
