package app.ui.panel;

import app.control.GameController;
import app.ui.RenderCanvas;
import app.ui.Widget;
import game.AutoHangInline;
import game.MailNavigation;
import game.PetNavigationHandler;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The bottom bar of the game screen (GameContext.getNavigationBar). Its lower row holds the
 * buttons that open the game windows, 58x24 each and 62 apart, ending with the system button at
 * x 571 to 629 (y 40); the mail button is the one at 509,40. The upper row (y 7 to 37) holds the
 * auto-hang bar, whose right edge lines up with the system button. The feature code finds the
 * game through the field root.
 */
public final class NavigationBar extends Widget implements ActionListener {

    private final GameController root;

    public NavigationBar(GameController root) {
        this.root = root;
        // Fixed at 640 by 70; the button places below assume this width.
        this.setSize(640, 70);
        // The bar takes the clicks on its background, so they do not reach the map under it.
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    /** Adds the window buttons, then lets the mail and auto-hang features take their places. */
    public final void build() {
        String[] labels = {"背包", "技能", "好友", "宠物", "邮件", "系统"};
        String[] commands = {"bag", "skill", "friend", "openPetPanel", "mail", "system"};
        for (int i = 0; i < commands.length; i++) {
            // Places are x = 261 + i * 62, so bag is at 261, mail at 509 and system at 571.
            this.add(ActionButton.create(1, labels[i], commands[i], this, 261 + i * 62, 40, 58, 24));
        }
        // The attribute window's button takes the free place left of the bag button.
        this.add(ActionButton.create(1, "角色", "attribute", this, 199, 40, 58, 24));
        this.add(ActionButton.create(1, "任务", "quest", this, 137, 40, 58, 24));
        this.add(ActionButton.create(1, "职业", "classList", this, 75, 40, 58, 24));
        this.add(ActionButton.create(1, "公会", "guild", this, 13, 40, 58, 24));
        MailNavigation.install(this);
        AutoHangInline.install(this);
    }

    public final void actionPerformed(ActionEvent event) {
        // The feature handlers see the event first; one that claims it skips the switch. "mail"
        // and "openPetPanel" have no branch below.
        if (MailNavigation.handle(event, this) || PetNavigationHandler.handle(event, this)) {
            return;
        }
        String command = event.getActionCommand();
        GameContext context = this.root.getContext();
        if ("bag".equals(command)) {
            InventoryPanel bag = context.getInventory();
            // The bag flips its own flag and is not brought to front, unlike the toggled windows.
            bag.setVisibleFlag(!bag.isVisible());
        } else if ("attribute".equals(command)) {
            toggle(context.getAttributePanel());
        } else if ("skill".equals(command)) {
            toggle(context.getSkillPanel());
        } else if ("friend".equals(command)) {
            toggle(context.getFriendPanel());
            // Opened, it asks for its lists (559, empty; this project's choice: no code names the
            // request, and 559 has no other caller and precedes the relation messages 560-562).
            if (context.getFriendPanel().isVisible()) {
                this.root.getServer().sendDataRequest();
            }
        } else if ("guild".equals(command)) {
            // Without a guild, only the notice is shown and no window changes.
            if (this.root.getPlayer().guildName == null) {
                this.root.getNotifier().show("你还没有公会", -1);
            } else {
                toggle(context.getEquipment());
            }
        } else if ("system".equals(command)) {
            toggle(context.getSettingsPanel());
        } else if ("quest".equals(command)) {
            toggle(context.getQuestPanel());
        } else if ("classList".equals(command)) {
            // The i32 of 1537 is not shown by the code: the hero's class is this project's choice.
            this.root.getServer().sendOpenClassList(this.root.getPlayer().classIndex);
        }
    }

    /** Hides a shown window, or shows a hidden one in front of the others. */
    private static void toggle(Widget window) {
        window.setVisible(!window.isVisible());
        if (window.isVisible()) {
            window.bringToFront();
        }
    }

    /** The same frame as the top bar: top cap, 2-pixel middle rows, bottom cap, dark inside. */
    public final void paintTo(RenderCanvas c) {
        c.drawSpriteRegion(GameContext.uiAtlas, 0, 0, 22, 12, getWidth(), 5);
        // Middle rows go one pixel at a time, each drawn 2 high. For a height of 70 they span 5 to
        // 62, then the cap fills 62 to 69.
        for (int i = 5; i < getHeight() - 8; i++) {
            c.drawSpriteRegion(GameContext.uiAtlas, 0, i, 22, 21, getWidth(), 2);
        }
        c.drawSpriteRegion(GameContext.uiAtlas, 0, getHeight() - 8, 22, 31, getWidth(), 8);
        c.shadeRect(3, 4, getWidth() - 5, getHeight() - 7, -15460330);
        super.paintTo(c);
    }
}
