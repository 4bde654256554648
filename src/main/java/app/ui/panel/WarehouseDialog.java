/*
 * Guild warehouse window that pages through the GuildPanel's storage 80 items at a time. Items are
 * drawn as 10 rows of 8 slots on a 28-pixel grid starting at (4, 31). Mouse movement keeps
 * selected and hoveredIndex on the item under the pointer, and a press hands that item to
 * showOverlay. An accepted drag then requests that index from the server if the guild rank allows
 * it. Storable items dropped from the inventory are stored.
 */
package app.ui.panel;

import app.control.ServerConnection;
import app.equipment.Item;
import app.ui.BasePanel;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.TooltipSource;
import app.util.PacketBuffer;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

/**
 * 公会仓库界面.
 */
final class WarehouseDialog extends BasePanel implements TooltipSource, Renderable, ActionListener {

	private GuildPanel			owner;
	private String				title = "公会仓库[第1页]";
	private int					page;
	private SlotContent			tooltip;
	private Item				selected;
	private int 				hoveredIndex;

	public WarehouseDialog(GuildPanel owner) {
		this.tooltip = new SlotContent();
		this.owner = owner;
		this.setSize(232, 341);
		setMovable(true);
		
		add(ActionButton.create(2, "上页", "prev", this, 6, getHeight() - 25, 44, 19));
		add(ActionButton.create(2, "下页", "next", this, 54, getHeight() - 25, 44, 19));
		add(ActionButton.create(2, "取钱", "takeMoney", owner, 102, getHeight() - 25, 44, 19));
		add(ActionButton.create(2, "关闭", "close", this, getWidth() - 56, getHeight() - 25, 44, 19));
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		String actionCommand;
		if ((actionCommand = e.getActionCommand()).equals("prev")) {
			if (page > 0) {
				page--;
				title = "公会仓库[第" + (page + 1) + "页]";
				repaint();
			}
		} else if (actionCommand.equals("next")) {
			// Advances only while the next page would start inside the storage: with 80 items,
			// (page + 1) * 80 = 80 is not below 80, so page stays 0; with 81 items, it moves to
			// page 1.
			if ((page + 1) * 80 < owner.storage.count) {
				page++;
				title = "公会仓库[第" + (page + 1) + "页]";
				repaint();
			}
		} else if (actionCommand.equals("close")) {
			getParent().remove(this);
		}
	}

	@Override
	public final void acceptDrop(TooltipSource ts, int i, int j) {
		InventoryPanel ip = owner.controller.getContext().getInventory();
		if (ts != ip)
			return;
		Item item;
		if ((item = (Item) ip.getDragData()).storable > 0) {
			ip.storeDraggedItem();
		} else {
			owner.controller.getNotifier().show("该物品不可存仓库", 0xffff0000);
		}
	}

	@Override
	public final void onDragDiscarded() {
	}

	@Override
	public final void onDragAccepted() {
		// Guild ranks 1 and 2 may take items out; the request is packet 1802 carrying
		// hoveredIndex, the absolute storage index of the last hovered item.
		if (owner.controller.getPlayer().guildRank != 1 && owner.controller.getPlayer().guildRank != 2) {
			owner.controller.getNotifier().show("你没有取出物品的权限", 0xff0000);
		} else {
			ServerConnection connection = owner.controller.getServer();
			PacketBuffer packet = new PacketBuffer(1);
			packet.writeInt(hoveredIndex);
			connection.sendPacket(1802, packet);
		}
	}

	@Override
	public final Object getDragData() {
		return selected;
	}

	@Override
	public final void paintTo(RenderCanvas g) {
		GameContext.drawWindow(g, title, getWidth(), getHeight());
		int y = 31;

		// j is the absolute storage index, and both loops stop at storage.count, so the last page
		// draws only its remaining slots; super.paintTo runs last so the buttons sit on top.
		for (int x, i = 0, j = page * 80; i < 10 && j < owner.storage.count; i++) {
			x = 4;
			for (int k = 0; k < 8 && j < owner.storage.count; k++, j++) {
				GameContext.drawSlot(g, x, y);
				if (owner.storage.items[j] != null) {
					GameContext.drawItem(g, owner.storage.items[j], x + 2, y + 1);
				}
				x += 28;
			}
			y += 28;
		}
		super.paintTo(g);
	}

	@Override
	protected final void processMouseEvent(MouseEvent e) {
		int x = e.getX();
		int y = e.getY();
		
		// Events in the title strip or the bottom 30-pixel button strip go to super; grid events
		// are handled here and are not passed on.
		if (y < 30 || y >= getHeight() - 30) {
			super.processMouseEvent(e);
			return;
		}
		
		if (e.getID() == 501 && selected != null) {
			tooltip.setItem(selected);
			showOverlay(tooltip, this, x, y);
		}
		resetHover();
	}

	@Override
	protected final void processMouseMotionEvent(MouseEvent e) {
		if (e.getID() == 503) {
			int mx = e.getX();
			int my = e.getY();
			Item it = getSlotItem(mx, my);
			if (it != selected) {
				if (it != null) {
					ItemTooltip tt = ItemTooltip.shared();
					tt.setItem(it, false, false, 0, 0, false);
					showTooltip(null, tt, mx, my);
				} else {
					resetHover();
				}
				selected = it;
			}
		} else {
			super.processMouseMotionEvent(e);
		}
	}

	/**
	 * Hit test over the same grid as paintTo, using each slot's inner area, exclusive, from x + 2
	 * to x + 24 and from y + 1 to y + 24. It sets hoveredIndex as a side effect, or -1 on a miss.
	 * On page 1, a point at (40, 65) falls in row 1, column 1, index 80 + 8 + 1 = 89.
	 */
	private Item getSlotItem(int x, int y) {
		int rowY = 31;
		for (int i = 0, idx = page * 80; i < 10 && idx < owner.storage.count; i++) {
			int slotX = 4;
			for (int j = 0; j < 8 && idx < owner.storage.count; j++, idx++) {
				if (owner.storage.items[idx] != null && x > slotX + 2 && y > rowY + 1 && x < slotX + 24 && y < rowY + 24) {
					hoveredIndex = idx;
					return owner.storage.items[idx];
				}
				slotX += 28;
			}
			rowY += 28;
		}

		hoveredIndex = -1;
		return null;
	}

	private void resetHover() {
		showTooltip((Rectangle) null, (Paintable) null, 0, 0);
	}
}
