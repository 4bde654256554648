package app.model;

import app.BaseStep;

/** An effect shown on the map (step kind 5). */
public class EffectInfo extends Step {
	public int effectType, life, lifeMax;

	public EffectInfo() {
		kind = 5;
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		EffectInfo other = (EffectInfo) base;
		effectType = other.effectType;
		life = other.life;
		lifeMax = other.lifeMax;
	}
}
