/*
 * Plain per-particle state that ParticleEmitter moves, recycles and draws.
 */
package app.sprite;

public final class Particle
{
	int x, y, velocityX, velocityY, gravity;
	int lifetime;
	int sizeClass;
	int span;
	int colorIndex;
}
