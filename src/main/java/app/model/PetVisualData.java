package app.model;

import app.BaseStep;
import app.util.PacketBuffer;

/** A monster, the world pet included (step kind 1). */
public class PetVisualData extends Actor {
	public int spriteId, projectileId, category, quality;
	/** The world pet's ascension stage 0 to 6, set by game.PetAscensionClient.applyVisualData. */
	public int anyingPetAscension;

	public PetVisualData() {
		kind = 1;
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		// The source must be a PetVisualData. anyingPetAscension is not copied here.
		PetVisualData other = (PetVisualData) base;
		spriteId = other.spriteId;
		projectileId = other.projectileId;
		category = other.category;
		quality = other.quality;
	}

	/** After the Actor fields: i16 sprite id, u8 projectile id, u8 category, u8 quality. */
	@Override
	public void readFrom(PacketBuffer buffer) {
		super.readFrom(buffer);
		// The sprite id indexes MonsterSprite.frames, which holds 1000 rows, so it must stay
		// between 0 and 999.
		spriteId = buffer.readShort();
		projectileId = buffer.readUnsignedByte();
		category = buffer.readUnsignedByte();
		quality = buffer.readUnsignedByte();
	}
}
