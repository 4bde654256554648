/*
 * Spawns, moves and draws up to 200 particles from a ParticleConfig. The first update call only
 * seeds lastTime. Each later call ages and moves live particles by the elapsed time, then spawns
 * new ones while spawnTimer is positive. Live particles fill slots 0 to count - 1; dead ones are
 * swapped past count, and their objects are reused at the next spawn.
 */
package app.sprite;

import app.ui.RenderCanvas;
import app.ui.Sprite;

public final class ParticleEmitter
{
	private int count;

	private int spawnTimer;

	private Particle[] particles = new Particle[200];

	private ParticleConfig config;

	private long lastTime;

	private int spawnX, spawnY, lastX, lastY;

	private float spawnRemainder;

	public static Sprite sprite = null;

	private static int[] defaultColors = { 0xFFFFFF };

	private int[] colors;

	public ParticleEmitter(ParticleConfig config)
	{
		this.config = config;
		colors = defaultColors;
	}

	public final void setSpawnTimer(int time)
	{
		spawnTimer = time;
	}

	public final void setSpawnPosition(int x, int y)
	{
		spawnX = x;
		spawnY = 210;
	}

	public final void setColors(int[] colors)
	{
		this.colors = colors;
	}

	public final void draw(RenderCanvas target)
	{
		for (int i = 0; i < count; i++)
		{
			Particle p = particles[i];
			// Size classes 0 to 3 give 18, 24, 30 and 36 pixel cells, and span picks the column:
			// class 1, span 2 reads a 24-pixel cell at x 48, y 72.
			int size = 18 + p.sizeClass * 6;
			// positions are stored as 16.16 fixed point
			target.drawSpriteClipped(sprite, (p.x >> 16) - (size >> 1),
					(p.y >> 16) - (size >> 1),
					p.span * size,
					54 + p.sizeClass * 18 + (p.sizeClass - 1) * 6,
					size, size, 6, p.colorIndex);
		}
	}

	public final void update(long time)
	{
		if (lastTime == 0)
		{
			lastTime = time;
			return;
		}
		int elapsed = (int) (time - lastTime);
		Particle p;

		int i = 0;
		while (i < count)
		{
			p = particles[i];
			p.lifetime = p.lifetime - elapsed;
			if (p.lifetime <= 0)
			{
				// swap the dead particle to the end; the swapped-in one is checked next
				Particle tmp = particles[i];
				particles[i] = particles[--count];
				particles[count] = tmp;
			}
			else
			{
				// Velocity and gravity are in the same 16.16 units as position, applied per unit
				// of elapsed time.
				p.velocityY += p.gravity * elapsed;
				p.x += p.velocityX * elapsed;
				p.y += p.velocityY * elapsed;
				i++;
			}
		}

		if (spawnTimer > 0)
		{
			spawnTimer -= elapsed;
			// The fraction carries over: a rate of 0.05 with 30 elapsed gives 1.5, so 1 particle
			// spawns now and 0.5 is added on the next call.
			float rate = config.spawnRate * elapsed + spawnRemainder;
			int toSpawn = (int) rate;
			spawnRemainder = rate - toSpawn;
			for (int s = 0; s < toSpawn && count < 200; s++)
			{
				if ((p = particles[count]) == null)
				{
					p = new Particle();
				}
				p.sizeClass = (int) (Math.random() * 4);
				p.span = (int) (Math.random() * 4);
				p.colorIndex = colors[(int) (Math.random() * colors.length)];
				float f = (float) Math.random();
				p.lifetime = (int) (config.lifetimeMin + f * (config.lifetimeMax - config.lifetimeMin));
				// One random f sets the position along the segment from the previous spawn point
				// to the current one, and also sets lifetime, speed and gravity, so these values
				// vary together.
				p.x = (int) (lastX + (spawnX - lastX) * f);
				p.y = (int) (lastY + (spawnY - lastY) * f);
				p.x <<= 16;
				p.y <<= 16;
				// The angle is centred on -π/2, which points toward negative y, and is spread
				// evenly across config.spread.
				float angle = (float) (0.0 - Math.PI / 2 + Math.random() * config.spread - config.spread / 2.0F);
				int speed = (int) (config.speedMin + f * (config.speedMax - config.speedMin));
				p.velocityX = (int) (Math.cos(angle) * speed);
				p.velocityY = (int) (Math.sin(angle) * speed);
				p.gravity = (int) (config.gravityMin + f * (config.gravityMax - config.gravityMin));
				particles[count++] = p;
			}
		}
		lastX = spawnX;
		lastY = spawnY;
		lastTime = time;
	}
}
