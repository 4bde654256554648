package app.model;

import app.BaseStep;

/** A scene unit with life: the base of players, monsters and guild signs. */
public class Actor extends Step {
	public int hp, maxHp;
	public int level;
	public int facing;

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		Actor actor = (Actor) base;
		hp = actor.hp;
		maxHp = actor.maxHp;
		level = actor.level;
		facing = actor.facing;
	}
}
