/*
 * One cell of a shortcut bar that holds either an inventory item or a skill, tracked by item id or
 * skill id, with -1 meaning unused. Contents arrive through useSlot or through drops from the
 * inventory, the skill panel or another slot. Each drop that changes a slot, and each discard, is
 * reported with sendTriple(slot index, item id, skill id). The bar's GameController supplies the
 * player, server, scene and notifier. A right press fires the shortcut through activate, entering
 * shows the shared ItemTooltip, and paintTo draws the icon, the count or a key hint.
 */
package app.ui.panel;

import app.control.GameController;
import app.equipment.Item;
import app.equipment.Skill;
import app.model.Hero;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TooltipSource;
import app.ui.Widget;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * 快捷栏上的单个快捷方式格子。
 */
final class ShortcutSlot extends Widget implements TooltipSource, Renderable {

    /**
     * id is the held item id and skillid the held skill id, each -1 when unused; count is the
     * player's total for that item id, taken from the equipment.
     */
    int        id, count, skillid;
    /**
     * Position on the bar: 0-9 are the numbered slots, while 10 and 11 are special slots that take
     * only matching type 5 items.
     */
    int        idx;
    private char       shotcut;
    private SlotContent content;
    final ShortcutBar owner;

    public ShortcutSlot(ShortcutBar owner, int i) {
        id = -1;
        skillid = -1;
        this.owner = owner;
        idx = i;
        // Key hint digit: (i + 1) % 10 + 48 is the ASCII code of a digit, giving '1' for i = 0,
        // '9' for i = 8 and '0' for i = 9.
        shotcut = (char) ((i + 1) % 10 + 48);
        content = new SlotContent();
        // 16L is AWTEvent.MOUSE_EVENT_MASK, so processMouseEvent receives presses, enters and
        // exits.
        enableEvents(16L);
    }

    private void loadItem(Item item) {
        // Clearing first puts skillid back to -1, so the slot holds only this item; the count
        // comes from the player's equipment by id, not from the item itself.
        clear();
        GameController k = owner.controller;
        id = item.id;
        count = k.getPlayer().equipment.sumItemValue(id);
        content.setItem(item);
    }

    private void loadSkill(Skill s) {
        // Clearing first resets id to -1, so an item and a skill never sit in the slot together.
        clear();
        skillid = s.id;
        content.setSkill(s);
    }

    /**
     * Fills the slot from an id and a type code: 1 looks the item up in the player's equipment,
     * and 2 looks the skill up in the player's skill list. A failed lookup or any other type
     * leaves the slot empty, and no server message is sent here.
     */
    final void useSlot(int id, int type) {
        clear();
        GameController k = owner.controller;
        Hero hero = k.getPlayer();
        if (type == 1) {
            int i;
            if ((i = hero.equipment.indexOfItemId(id)) >= 0) {
                loadItem(hero.equipment.items[i]);
            }
        } else if (type == 2) {
            Skill s;
            if ((s = hero.skills.find(id)) != null) {
                loadSkill(s);
            }
        }
        repaint();
    }
    
    /**
     * count is not reset here; paintTo draws it only while id > 0, so a leftover count stays
     * hidden.
     */
    final void clear() {
        id = skillid = -1;
        content.setItem(null);
        content.setSkill(null);
    }

    /**
     * Fires the shortcut: an item is sent to the server with sendMove(-1, id), otherwise a held
     * skill is cast through the scene. Slots 10 and 11 return at once.
     */
    final void activate() {
        if (idx >= 10) {
            return;
        }
        GameController k = owner.controller;
        if (id > 0) {
            k.getServer().sendMove(-1, id);
            return;
        }
        if (skillid > 0) {
            k.getScene().castSkill(k.getPlayer().skills.find(skillid));
        }
    }

    @Override
    public final void onDragDiscarded() {
        clear();
        owner.controller.getServer().sendTriple(idx, 0, 0);
    }

    @Override
    public final void onDragAccepted() {
    }

    @Override
    public final Object getDragData() {
        return null;
    }

    @Override
    public final void acceptDrop(TooltipSource source, int mx, int my) {
        GameController k = owner.controller;
        if (source == k.getContext().getInventory()) {
            Item item;
            if ((item = (Item) source.getDragData()).kind == 0 || item.kind == 5) {
                // The slot keeps the player's own equipment entry found by id rather than the
                // dragged object, so its count and later lookups refer to what the player holds.
                int j = k.getPlayer().equipment.indexOfItemId(item.id);
                Item item1 = k.getPlayer().equipment.items[j];
                if (idx < 10) {
                    loadItem(item1);
                    // skillid is -1 here because loadItem cleared it, so the server receives (idx,
                    // item id, -1).
                    k.getServer().sendTriple(idx, id, skillid);
                    return;
                }
                // Slots 10 and 11 accept only type 5 items, which are cast to the prop item below.
                if (item1.kind != 5) {
                    k.getNotifier().show("\u4E0D\u80FD\u5728\u8BE5\u4F4D\u7F6E\u653E\u5165\u8BE5\u7269\u54C1\u7684\u5FEB\u6377\u65B9\u5F0F", 0xffff0000);
                    return;
                }
                app.equipment.Hero potion;
                // subType 31 fits only slot 10 and subType 32 only slot 11; a mismatch leaves the
                // slot unchanged, with no notice and no server call.
                if ((potion = (app.equipment.Hero) item1).subType == 31 && idx == 10) {
                    loadItem(item1);
                    k.getServer().sendTriple(idx, id, skillid);
                } else if (potion.subType == 32 && idx == 11) {
                    loadItem(item1);
                    k.getServer().sendTriple(idx, id, skillid);
                }
                return;
            }
        } else {
            if (source == k.getContext().getSkillPanel()) {
                // Skills go only to slots 0-9; slots 10 and 11 show a red notice instead.
                if (idx < 10) {
                    loadSkill( (Skill) source.getDragData());
                    k.getServer().sendTriple(idx, id, skillid);
                    return;
                } else {
                    k.getNotifier().show("\u4E0D\u80FD\u5728\u8BE5\u4F4D\u7F6E\u653E\u5165\u8BE5\u6280\u80FD\u7684\u5FEB\u6377\u65B9\u5F0F", 0xffff0000);
                    return;
                }
            }
            if (source instanceof ShortcutSlot) {
                ShortcutSlot shortcutslot;
                // Between two numbered slots, the ids, counts and SlotContent objects trade
                // places, and one sendTriple per slot reports both new states. A drag to or from
                // slot 10 or 11 is ignored.
                if ((shortcutslot = (ShortcutSlot) source).idx < 10 && idx < 10) {
                    int j = id;
                    int k1 = skillid;
                    int l1 = count;
                    SlotContent content1 = content;
                    id = shortcutslot.id;
                    count = shortcutslot.count;
                    skillid = shortcutslot.skillid;
                    content = shortcutslot.content;
                    shortcutslot.id = j;
                    shortcutslot.count = l1;
                    shortcutslot.skillid = k1;
                    shortcutslot.content = content1;
                    k.getServer().sendTriple(idx, id, skillid);
                    k.getServer().sendTriple(shortcutslot.idx, shortcutslot.id, shortcutslot.skillid);
                }
            }
        }
    }

    @Override
    public final void paintTo(RenderCanvas gc) {
        // A filled slot draws a skill through SlotContent.paint or an item through
        // GameContext.drawItem, then the count at the origin. An empty slot 10 or 11 draws a fixed
        // red or blue character, and the others draw their key digit.
        super.paintTo(gc);
        if (content.hasContent()) {
            if (content.getItem() == null) {
                content.paint(gc, 0, 0, 0, 0);
            } else {
                GameContext.drawItem(gc, content.getItem(), 0, 0, false);
            }
            if (id > 0 && count > 0) {
                gc.drawString((new StringBuilder(String.valueOf(count))).toString(), 0, 0, 0xffffffff);
            }
        } else {
            if (idx == 10) {
                gc.drawChar('\u8840', 6, 6, 0xffff0000);
                return;
            }
            if (idx == 11) {
                gc.drawChar('\u84dd', 6, 6, 0xff0000ff);
                return;
            }
            gc.drawChar(shotcut, 9, 6, 0xffffff);
        }
    }

    @Override
    protected final void processMouseEvent(MouseEvent mouseevent) {
        // AWT event ids: 501 is MOUSE_PRESSED, 504 MOUSE_ENTERED and 505 MOUSE_EXITED; modifiers
        // 16 and 4 are BUTTON1_MASK and BUTTON3_MASK.
        if (mouseevent.getID() == 501) {
            // A left press on a filled slot passes its content to showOverlay with this slot as
            // the source, and a right press fires the shortcut; either way the tooltip is then
            // hidden.
            if (mouseevent.getModifiers() == 16 && content.hasContent()) {
                showOverlay(content, this, mouseevent.getX(), mouseevent.getY());
            } else if (mouseevent.getModifiers() == 4) {
                activate();
            }
            showTooltip((Rectangle) null, (Paintable) null, 0, 0);
        } else if (mouseevent.getID() == 504) {
            if (content.hasContent()) {
                // The shared ItemTooltip is loaded with whichever of item or skill is present
                // before it is shown at the pointer.
                ItemTooltip tooltip = ItemTooltip.shared();
                if (content.getItem() != null) {
                    tooltip.setItem(content.getItem(), false, false, 0, 0, true);
                    showTooltip(null, tooltip, mouseevent.getX(), mouseevent.getY());
                } else if (content.getSkill() != null) {
                    tooltip.setSkill(content.getSkill(), false);
                    showTooltip(null, tooltip, mouseevent.getX(), mouseevent.getY());
                }
            }
        } else if (mouseevent.getID() == 505) {
            showTooltip((Rectangle) null, (Paintable) null, 0, 0);
        }
        // Calling super keeps normal mouse listener dispatch after the custom handling.
        super.processMouseEvent(mouseevent);
    }
}
