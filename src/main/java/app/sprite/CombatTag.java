/*
 * Places an NPC's sprite, name and health bar at its cell and tracks mouse hover over it. bind
 * must run first, because every later call reads the npc and measured name width it stores. update
 * refreshes hover and active state each frame, and both draw methods check whether the world's
 * hover node is this tag.
 */
package app.sprite;

import app.model.Actor;
import app.model.MailCategories;
import app.model.Npc;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.TextLabel;
import game.CombatVitals;

public final class CombatTag extends ActorSprite
{
	private Npc npc;

	private int barWidth;

	public static Sprite sprite;
	public static final String ANYING_COMBAT_VITAL_PERCENT_INT64_V1 = "ANYING_COMBAT_VITAL_PERCENT_INT64_V1";

	public final void bind(Npc npc)
	{
		this.npc = npc;
		barWidth = TextLabel.measureText(npc.name);
		posX = world.cellToPixelX(npc.cellX);
		posY = world.cellToPixelY(npc.cellY);
		setBaseValue(npc.hp);
	}

	@Override
	public final Actor getInfo()
	{
		return npc;
	}

	@Override
	public final void draw(RenderCanvas c)
	{
		if (sprite != null)
		{
			if (world.getHoverNode() == this)
			{
				// Each frame is a 70 by 140 cell laid out horizontally, so npc.frame 2 reads from
				// x 140. The image sits so its bottom edge is 36 pixels below posY.
				c.drawSpriteFixed(sprite, posX - 35, posY - 104,
						70 * npc.frame,
						0,
						70, 140, 36);
			}
			else
			{
				c.drawSpriteRegion(sprite, posX - 35, posY - 104,
						70 * npc.frame,
						0,
						70, 140);
			}
		}
	}

	@Override
	public final void drawOverlay(RenderCanvas c)
	{
		if (world.showBars || world.getHoverNode() == this)
		{
			// barWidth is the measured name width, so this centres the name on posX.
			int labelX = posX - barWidth / 2;
			int labelY = posY - 108;
			int hpPct = CombatVitals.percent(npc.hp, npc.maxHp);
			SceneContext.drawName(c, npc.name, labelX, labelY, MailCategories.colors[npc.colorIndex]);
			labelY += 14;
			int barX = posX - 50;
			// The bar spans 100 pixels from posX - 50: a percent of 25 fills 25 red pixels and the
			// remaining 75 black.
			c.shadeRect(barX, labelY, hpPct, 2, 0xFFFF0000);
			c.shadeRect(barX + hpPct, labelY, 100 - hpPct, 2, 0xFF000000);
		}
		drawFloatingNumbers(c);
	}

	@Override
	public final void update(long time)
	{
		super.update(time);
		int mx = world.getMouseX();
		int my = world.getMouseY();
		if (mx > posX - 20 && mx < posX + 20 && my > posY - 80 && my < posY + 5)
		{
			hovered = true;
		}
		else
		{
			hovered = false;
		}
		// Once hp reaches 0 the tag turns inactive, and EntityList removes it on its next update
		// pass.
		active = npc.hp > 0;
	}
}
