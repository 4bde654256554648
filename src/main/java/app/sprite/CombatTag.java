package app.sprite;

import app.model.Actor;
import app.model.MailCategories;
import app.model.Npc;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.TextLabel;
import game.CombatVitals;

/**
 * Actor sprite for an Npc that draws a frame strip, name and health bar, and goes inactive once hp
 * reaches 0.
 */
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
		screenX = GameState.toScreenX(npc.tileX);
		screenY = GameState.toScreenY(npc.tileY);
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
			if (GameState.getFocus() == this)
			{
				// Each animation frame is a 70x140 cell, so frame 3 starts at x 210 in the strip.
				c.drawSpriteFixed(sprite, screenX - 35, screenY - 104,
						70 * npc.frame,
						0,
						70, 140, 36);
			}
			else
			{
				c.drawSpriteRegion(sprite, screenX - 35, screenY - 104,
						70 * npc.frame,
						0,
						70, 140);
			}
		}
	}

	@Override
	public final void drawOverlay(RenderCanvas c)
	{
		if (GameState.showVitals || GameState.getFocus() == this)
		{
			int labelX = screenX - barWidth / 2;
			int labelY = screenY - 108;
			// The bar is 100 pixels wide, so the percentage is used directly as the red fill width
			// and the rest is filled black.
			int hpPct = CombatVitals.percent(npc.hp, npc.maxHp);
			SceneContext.drawName(c, npc.name, labelX, labelY, MailCategories.colors[npc.colorIndex]);
			labelY += 14;
			int barX = screenX - 50;
			c.shadeRect(barX, labelY, hpPct, 2, 0xFFFF0000);
			c.shadeRect(barX + hpPct, labelY, 100 - hpPct, 2, 0xFF000000);
		}
		// Floating numbers are drawn even when the name and bar are hidden.
		drawFloatingNumbers(c);
	}

	@Override
	public final void update(long time)
	{
		super.update(time);
		int mx = GameState.mouse.x;
		int my = GameState.mouse.y;
		if (mx > screenX - 20 && mx < screenX + 20 && my > screenY - 80 && my < screenY + 5)
		{
			hovered = true;
		}
		else
		{
			hovered = false;
		}
		// Clearing active lets the owning list unlink this node on its next update pass.
		active = npc.hp > 0;
	}
}
