/*
 * Two action commands drive one bulk purchase. The button's command opens a quantity prompt, and
 * the prompt's command sends the purchase. install grows the shop panel once and adds the button,
 * with the panel itself as the listener. begin checks the selected goods and records them in
 * PENDING before opening the prompt. confirm takes that record back, checks the typed amount and
 * that the goods haven't changed, then sends slot and amount. The panel fields, prompt, notifier
 * and server are all reached by reflection.
 */
package game;

import app.equipment.Item;

import app.util.PacketBuffer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * 把批量购买按钮加入原生商店窗口；点击后打开原生输入框。
 * 确认后按原生购买协议发送商品格位和已验证的数量。
 */
public final class ShopBulkPurchaseClient {
    public static final String MARKER = "ANYING_SHOP_BULK_PURCHASE_CLIENT_V1";
    public static final int BUY_OPCODE = 1281;
    public static final int MAX_BULK_AMOUNT = 9999;
    /**
     * Both maps hold panels weakly, so a closed panel can be collected without explicit removal. A
     * key in INSTALLED means the panel already has its button.
     */
    private static final Map INSTALLED = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Maps a panel to the slot and item id captured when its prompt opened.
     */
    private static final Map PENDING = Collections.synchronizedMap(new WeakHashMap());

    private ShopBulkPurchaseClient() {
    }

    public static void install(Object shopPanel) {
        if (!(shopPanel instanceof Container) || !(shopPanel instanceof ActionListener)) return;
        // Locking the synchronized wrapper makes the containsKey check and the put one atomic
        // step, because the wrapper uses itself as its lock.
        synchronized (INSTALLED) {
            if (INSTALLED.containsKey(shopPanel)) return;
            Container panel = (Container) shopPanel;
            int oldHeight = panel.getHeight();
            // The panel grows by 24 pixels and the button sits near the old bottom edge. For
            // example, a 300x200 panel becomes 300x224, with an 80x19 button at x=162, y=175.
            panel.setSize(panel.getWidth(), oldHeight + 24);
            Component button = nativeButton("批量购买", "bulkBuy",
                    (ActionListener) shopPanel, panel.getWidth() - 138,
                    oldHeight - 25, 80, 19);
            panel.add(button);
            INSTALLED.put(shopPanel, button);
        }
    }

    public static boolean handleAction(Object shopPanel, ActionEvent event) {
        if (event == null) return false;
        String command = event.getActionCommand();
        if ("bulkBuy".equals(command)) {
            begin(shopPanel);
            return true;
        }
        if ("yesBulkBuy".equals(command)) {
            confirm(shopPanel);
            return true;
        }
        return false;
    }

    private static void begin(Object shopPanel) {
        try {
            // The fields m and l must be declared on the panel's own class, because intField and
            // field don't search superclasses.
            int selectedSlot = intField(shopPanel, "m");
            Item[] goods = (Item[]) field(shopPanel, "l");
            if (selectedSlot < 0 || selectedSlot >= goods.length
                    || goods[selectedSlot] == null) {
                show(shopPanel, "你还没有选定物品！", -65536);
                return;
            }
            Item selected = goods[selectedSlot];
            if (!isBulkEligible(selected.maxStack)) {
                show(shopPanel, "该物品不能叠加，无法批量购买", -65536);
                return;
            }
            // The entry is stored before the prompt opens so the confirm callback can find it. If
            // opening fails, the catch removes it again.
            PENDING.put(shopPanel, new Pending(selectedSlot, selected.id));
            Object prompt = call(root(shopPanel), "getPrompt");
            prompt.getClass().getMethod("open", new Class[] {
                String.class, String.class, ActionListener.class
            }).invoke(prompt, new Object[] {
                "请输入批量购买数量（2～9999）", "yesBulkBuy", shopPanel
            });
        } catch (Throwable exception) {
            PENDING.remove(shopPanel);
            exception.printStackTrace();
        }
    }

    private static void confirm(Object shopPanel) {
        // Removing first makes each entry usable once, even when the amount is rejected. A bad
        // amount therefore needs a fresh bulk-buy click, and a repeated confirm sends nothing.
        Pending pending = (Pending) PENDING.remove(shopPanel);
        if (pending == null) return;
        try {
            Object root = root(shopPanel);
            Object prompt = call(root, "getPrompt");
            int amount = parseAmount(String.valueOf(call(prompt, "getText")));
            if (amount < 0) {
                show(shopPanel, "批量购买数量必须是2～9999的整数", -65536);
                return;
            }
            Item[] goods = (Item[]) field(shopPanel, "l");
            // The goods may change while the prompt is open. The slot must still hold the same
            // item id and still pass the stack check, or nothing is sent.
            if (pending.slot < 0 || pending.slot >= goods.length
                    || goods[pending.slot] == null
                    || goods[pending.slot].id != pending.itemId
                    || !isBulkEligible(goods[pending.slot].maxStack)) {
                show(shopPanel, "选中的商品已经变化，请重新选择", -65536);
                return;
            }
            // The packet body is the slot as a byte followed by the amount as an int, sent with
            // BUY_OPCODE.
            PacketBuffer packet = new PacketBuffer(8);
            packet.writeByte(pending.slot);
            packet.writeInt(amount);
            Object runtime = call(root, "getServer");
            runtime.getClass().getMethod("sendPacket", new Class[] {
                Integer.TYPE, PacketBuffer.class
            }).invoke(runtime, new Object[] {
                new Integer(BUY_OPCODE), packet
            });
        } catch (Throwable exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Called with an item's maxStack; only values above 1 qualify.
     */
    public static boolean isBulkEligible(int itemType) {
        return itemType > 1;
    }

    /**
     * Accepts only trimmed whole numbers from 2 to MAX_BULK_AMOUNT and returns -1 otherwise. " 50
     * " gives 50, while "1", "10000" and "abc" give -1, and null is parsed as empty text and also
     * gives -1.
     */
    public static int parseAmount(String raw) {
        try {
            int amount = Integer.parseInt(raw == null ? "" : raw.trim());
            if (amount < 2 || amount > MAX_BULK_AMOUNT) return -1;
            return amount;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    private static Object root(Object shopPanel) throws Exception {
        return field(shopPanel, "c");
    }

    /**
     * Failures are printed and swallowed, so a broken notifier can't interrupt the purchase flow
     * that called it.
     */
    private static void show(Object shopPanel, String message, int colour) {
        try {
            Object chat = call(root(shopPanel), "getNotifier");
            chat.getClass().getMethod("show", new Class[] {
                String.class, Integer.TYPE
            }).invoke(chat, new Object[] {
                message, new Integer(colour)
            });
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Looks up the button class by name and calls its static create method. Any failure becomes an
     * IllegalStateException that propagates out of install.
     */
    private static Component nativeButton(String text, String command,
            ActionListener listener, int x, int y, int width, int height) {
        try {
            Class widget = Class.forName("app.ui.panel.ActionButton");
            return (Component) widget.getMethod("create", new Class[] {
                Integer.TYPE, String.class, String.class, ActionListener.class,
                Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE
            }).invoke(null, new Object[] {
                new Integer(2), text, command, listener, new Integer(x),
                new Integer(y), new Integer(width), new Integer(height)
            });
        } catch (Throwable cause) {
            throw new IllegalStateException("cannot create native bulk-buy button", cause);
        }
    }

    private static Object call(Object target, String name) throws Exception {
        return target.getClass().getMethod(name).invoke(target);
    }

    private static int intField(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.getInt(target);
    }

    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    private static final class Pending {
        final int slot;
        final int itemId;

        Pending(int slot, int itemId) {
            this.slot = slot;
            this.itemId = itemId;
        }
    }
}
