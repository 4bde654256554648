package app.model;

import app.BaseStep;

/** A guild sign; its id is the guild id plus 50000000 (step kind 6). */
public class Npc extends Actor {
	public int colorIndex, frame;

	public Npc() {
		kind = 6;
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		Npc other = (Npc) base;
		colorIndex = other.colorIndex;
		frame = other.frame;
	}
}
