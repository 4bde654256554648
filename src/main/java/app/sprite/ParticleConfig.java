package app.sprite;

/**
 * Settings of a ParticleEmitter: particles spawned per ms, the spread of launch angles (radians,
 * centred on straight up), and the ranges each new particle's lifetime (ms), speed and gravity are
 * drawn from.
 */
public final class ParticleConfig {
    /**
     * The rate is per ms, so 0.05 spawns one particle every 20 ms.
     */
    public float spawnRate;
    public float spread;
    public int lifetimeMin;
    public int lifetimeMax;
    public int speedMin;
    public int speedMax;
    public int gravityMin;
    public int gravityMax;
}
