/*
 * Plays an animated effect from a shared sprite strip at a tile position. play picks the strip and
 * frame layout by id and sets two timers. update first counts remainingLife down as a delay during
 * which nothing is drawn. It then advances frames while loopTime lasts and finally marks the node
 * inactive, so its list drops it.
 */
package app.sprite;

import app.ui.RenderCanvas;
import app.ui.Sprite;
import game.SpriteEffectGuard;

public final class SpriteEffect extends SceneNode
{
	private int id;
	private int loopTime;
	private int frameCount;
	private int frame;
	private int frameWidth;
	private int frameHeight;
	private long lastFrameTime;
	private int frameDelay = 60;

	public static final Sprite[] sprites = new Sprite[100];
	private Sprite sprite;

	public static final String ANYING_SPRITE_EFFECT_INDEX_GUARD_V2 = "ANYING_SPRITE_EFFECT_INDEX_GUARD_V2";
	private int remainingLife;

	public SpriteEffect(int id)
	{
		this.id = id;
	}

	public final void play(int id, int tileX, int tileY, int ttl, int loopDuration)
	{
		// Valid ids run from 1 to 100 and map to sprites[id - 1]; any other id returns with both
		// timers still 0, so update deactivates the effect at once.
		if (id <= 0 || id > 100)
		{
			return;
		}
		posX = world.cellToPixelX(tileX);
		posY = 1 + world.cellToPixelY(tileY);
		sprite = sprites[id - 1];
		if (sprite != null)
		{
			// Frame width depends on id, and frameCount is the strip width divided by it: a
			// 368-pixel strip at the default 92 gives 4 frames. Id 2 also sets frameDelay to 0, so
			// it advances on every update that brings a later time.
			switch (id)
			{
			case 2:
				frameWidth = SpriteEffectGuard.positive(64);
				frameDelay = 0;
				break;
			case 11:
			case 13:
			case 14:
			case 15:
				frameWidth = SpriteEffectGuard.positive(sprite.getWidth() / 4);
				break;
			case 1:
				frameWidth = SpriteEffectGuard.positive(32);
				break;
			default:
				frameWidth = SpriteEffectGuard.positive(92);
				break;
			}
			frameCount = SpriteEffectGuard.positive(sprite.getWidth() / frameWidth);
			frameHeight = sprite.getHeight();
		}
		remainingLife = ttl;
		loopTime = loopDuration;
	}

	public final int getId()
	{
		return id;
	}

	@Override
	public final int getLayer()
	{
		return 1;
	}

	@Override
	public final void draw(RenderCanvas c)
	{
		if (sprite != null && remainingLife <= 0)
		{
			// The frame is centred on posX, with its bottom edge 6 pixels below posY.
			c.drawSpriteClipped(sprite, posX - frameWidth / 2,
					posY - frameHeight + 6, frame * frameWidth, 0, frameWidth, frameHeight, 5, 0);
		}
	}

	@Override
	public final void update(long time)
	{
		if (remainingLife > 0)
		{
			remainingLife = (int) (remainingLife - world.frameTime);
		}
		else if (loopTime > 0)
		{
			loopTime = (int) (loopTime - world.frameTime);
			if (time - lastFrameTime > frameDelay)
			{
				lastFrameTime = time;
				// frameCount is only set when the sprite loaded; with a null sprite it stays 0, so
				// the guard keeps the modulo from dividing by zero.
				frame = (frame + 1) % SpriteEffectGuard.positive(frameCount);
			}
		}
		else
		{
			active = false;
		}
	}
}
