/*
 * Small bar that shows one 24-pixel icon for each of the hero's three buffs whose value is above
 * zero. refresh must be called after buff values change. It sizes the widget to 24 per active buff
 * plus 2 for the frame, so two buffs give 50 by 26, and it shrinks the widget to 0 by 0 when no
 * buff is active.
 */
package app.ui.panel;

import app.model.Hero;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.Widget;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
 * Status bar control.
 */
final class StatusBar extends Widget {

	private Hero hero;

	public StatusBar(Hero ch) {
		hero = ch;
		enableEvents(16L);
	}

	public final void refresh() {

		int statusCount = 0;
		if (hero.firstBuff > 0) {
			statusCount += 24;
		}
		if (hero.secondBuff > 0) {
			statusCount += 24;
		}
		if (hero.thirdBuff > 0) {
			statusCount += 24;
		}
		if (statusCount <= 0) {
			setSize(0, 0);
		} else {
			setSize(statusCount + 2, 26);
		}
		repaint();
	}

	@Override
	public final void paintTo(RenderCanvas g) {
		g.drawFrame(0, 0, getWidth(), getHeight(), -16360660);
		int x = 1;
		if (hero.firstBuff > 0) {
			g.drawSpriteRegion(GameContext.iconSheet, 1, 1, 648, 420, 24, 24);
			x += 24;
		}
		if (hero.secondBuff > 0) {
			g.drawSpriteRegion(GameContext.iconSheet, x, 1, 672, 420, 24, 24);
			x += 24;
		}
		if (hero.thirdBuff > 0) {
			g.drawSpriteRegion(GameContext.iconSheet, x, 1, 696, 420, 24, 24);
		}
	}

	@Override
	protected final void processMouseEvent(MouseEvent me) {
		// Entering the bar fills the shared ItemTooltip with the hero's buff info, and exiting
		// hides it.
		if (me.getID() == 504) {
			ItemTooltip stb = ItemTooltip.shared();
			stb.setBuffInfo(hero);
			showTooltip(null, stb, me.getX(), me.getY());
		} else if (me.getID() == 505) {
			showTooltip((Rectangle) null, (Paintable) null, 0, 0);
		}
		super.processMouseEvent(me);
	}
}
