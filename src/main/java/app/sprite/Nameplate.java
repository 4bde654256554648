/*
 * Draws an actor's portrait and name bar above the centre of its cell, but only for the local
 * actor or after setVisible(true). bind sets that centre and estimates the name width at 12 pixels
 * per character to centre the text. update tests hover under the same visibility rule, so a hidden
 * plate never reports hover.
 */
package app.sprite;

import app.model.Actor2;
import app.ui.RenderCanvas;
import app.ui.Sprite;

public final class Nameplate extends SceneNode
{
	private Actor2 actor;

	private int barWidth;

	private int barHalfWidth;

	public static final Sprite[] sprites = new Sprite[100];

	private boolean visible;

	public final void bind(Actor2 actor)
	{
		this.actor = actor;
		setPosition(actor.cellX * world.getCellWidth() + world.getCellWidth() / 2,
				actor.cellY * world.getCellHeight() + world.getCellHeight() / 2);
		barWidth = actor.name.length() * 12;
		barHalfWidth = barWidth / 2;
	}

	public final Actor2 getActor()
	{
		return actor;
	}

	@Override
	public final int getLayer()
	{
		return 1;
	}

	public final void setVisible(boolean v)
	{
		visible = v;
	}

	@Override
	public final void draw(RenderCanvas c)
	{
		if (actor.isLocal || visible)
		{
			int x = posX - 35;
			int y = posY - 100;
			Sprite s;
			// sprites is indexed by actor.spriteIndex; an empty slot shows a 64 by 64 shaded box
			// instead.
			if ((s = sprites[actor.spriteIndex]) != null)
			{
				if (world.getHoverNode() == this)
				{
					c.drawSprite(s, x, y, 40);
				}
				else
				{
					// When not hovered, other actors' portraits are drawn with alpha 120 and the
					// local actor's is drawn plainly.
					if (!actor.isLocal)
					{
						c.drawSpriteAlpha(s, x, y, 120);
					}
					else
					{
						c.drawSpriteAt(s, x, y);
					}
				}
			}

			else
			{
				c.shadeRect(x, y, 64, 64, -1627389952);
			}
			// Name bar is 104 wide centred on posX, drawn 18 pixels above the portrait's top
			// edge.
			c.drawFrame(posX - 52, posY - 100 - 18, 104, 16, -2565049);
			c.shadeRect(posX - 51, posY - 100 - 17, 102, 14, -1358954496);
			c.drawString(actor.name, posX - barHalfWidth, posY - 100 - 16, -16278792);
		}
	}

	@Override
	public final void drawOverlay(RenderCanvas c)
	{
	}

	@Override
	public final void update(long time)
	{
		int mx = world.getMouseX();
		int my = world.getMouseY();
		// The hover box is 30 wide and runs from 50 above posY to 2 below it.
		if ((actor.isLocal || visible) && (mx > posX - 15 && mx < posX + 15 && my > posY - 50 && my < posY + 2))
		{
			hovered = true;
		}
		else
		{
			hovered = false;
		}
	}
}
