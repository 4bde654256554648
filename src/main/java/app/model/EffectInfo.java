package app.model;

import app.BaseStep;
import app.util.PacketBuffer;

/** An effect shown on the map (step kind 5). */
public class EffectInfo extends Step {
	public int effectType, life, lifeMax;

	public EffectInfo() {
		kind = 5;
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		// The source must be an EffectInfo, or the cast throws a ClassCastException.
		EffectInfo other = (EffectInfo) base;
		effectType = other.effectType;
		life = other.life;
		lifeMax = other.lifeMax;
	}

	/**
	 * After the Step fields: u8 effect type (1 to 100, image/effect/<type>.img), i32 life, i32 life
	 * max (equal: the effect starts 600 ms late). This project's layout; the client's code shows
	 * only the field ranges.
	 */
	@Override
	public void readFrom(PacketBuffer buffer) {
		// The Step fields come first in the stream, so this call must stay ahead of the three
		// reads below.
		super.readFrom(buffer);
		effectType = buffer.readUnsignedByte();
		life = buffer.readInt();
		lifeMax = buffer.readInt();
	}
}
