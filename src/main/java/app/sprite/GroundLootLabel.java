/*
 * Shows a dropped item as an icon with a quality-coloured name label after a start delay. bind
 * anchors it at the top-left pixel of the item's cell. update counts remainingTime down from 1500
 * by world.frameTime, and until it reaches 0 only the loot beam is drawn while the icon and label
 * stay hidden. When the world's hover node is this label, the icon gets different draw arguments
 * and the label is shown even with bars off.
 */
package app.sprite;

import app.model.GroundItem;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.TextLabel;
import game.GroundLootBeam;
import game.QualityVisuals;

public final class GroundLootLabel extends SceneNode
{
	private GroundItem item;

	private String name;

	private int remainingTime = 1500;

	public static Sprite sprite;

	private int nameHalfWidth;
	public static final boolean ANYING_GROUND_LOOT_BEAM_V2_FRONT = true;
	public static final boolean ANYING_GROUND_LOOT_BEAM_V3_OVERLAY = true;
	public static final boolean ANYING_GROUND_LOOT_BEAM_V4_BEHIND = true;
	private static int[] gradientColors = { -1, -13318080, -15629579, -7864065, -752332, -1186560, -1, -1, -1 };

	public static final String anyingQualityGradientMarker = "ANYING_QUALITY_GRADIENT_TEXT_V1";

	public final void bind(GroundItem item)
	{
		this.item = item;
		posX = item.cellX * world.getCellWidth();
		posY = item.cellY * world.getCellHeight();
		name = item.name;
		nameHalfWidth = TextLabel.measureText(name) / 2;
	}

	public final GroundItem getItem()
	{
		return item;
	}

	@Override
	public final int getLayer()
	{
		return 1;
	}

	@Override
	public final void draw(RenderCanvas c)
	{
		if (ANYING_GROUND_LOOT_BEAM_V2_FRONT)
		{
			GroundLootBeam.draw(this, c);
		}
		if (remainingTime > 0)
		{
			return;
		}
		if (world.getHoverNode() == this)
		{
			c.drawSpriteClipped(sprite, posX, posY, 0, 450, 40, 30, 2, 32);
		}
		else
		{
			c.drawSpriteClipped(sprite, posX, posY, 0, 450, 40, 30, 0, 0);
		}
	}

	@Override
	public final void drawOverlay(RenderCanvas c)
	{
		if (remainingTime > 0)
		{
			return;
		}
		if (world.showBars || world.getHoverNode() == this)
		{
			// The frame spans posX - 30 to posX + 70, so its centre lines up with the name's
			// centre, and the shaded fill sits one pixel inside it.
			c.drawFrame(posX - 30, posY - 22, 100, 20, 0xFFFFFF00);
			c.shadeRect(posX - 29, posY - 21, 98, 18, -1627389952);
			// The name is centred on posX + 20, the middle of the 40-pixel icon.
			QualityVisuals.drawEncodedLine(c, name, posX + 20 - nameHalfWidth, posY - 18, QualityVisuals.encodedColor(item.quality));
		}
	}

	@Override
	public final void update(long time)
	{
		int mx = world.getMouseX();
		int my = world.getMouseY();
		int dx = mx - posX;
		int dy = my - posY;
		// The hit box covers icon offsets 4 to 29 across and 3 to 27 down, a little inside the 40
		// by 30 icon.
		if (dx > 3 && dx < 30 && dy > 2 && dy < 28)
		{
			hovered = true;
		}
		else
		{
			hovered = false;
		}
		if (remainingTime > 0)
		{
			// The value can fall below 0; every check uses > 0, so any non-positive value means
			// the label is shown.
			remainingTime = (int) (remainingTime - world.frameTime);
		}
	}
}
