package app.equipment;

import app.BaseStep;
import app.util.PacketBuffer;
import game.AuraItem;
import game.AvatarFrameItem;
import game.MagicTreasureItem;
import game.MountItem;
import game.TitleItem;
import game.WingItem;

/**
 * Base of every item. The type code is read by the caller before {@link #create(int)} picks the
 * class; readFrom then reads the common fields before those of the subclass.
 */
public class Item extends BaseStep {

	/** Type code: the argument of {@link #create(int)}. */
	public int kind;
	/** Quality 0 to 9. */
	public int quality;
	public int count;
	public int maxStack;
	public int durability;
	public int maxDurability;
	/** Trade and store flags; both positive means the item may be traded, stalled and stored. */
	public int tradable;
	public int storable;
	/** -1 when the slot carries no restriction; with restrictionState 0 the icon is masked. */
	public int restriction = -1;
	public int restrictionState;
	/** Instance id, unique per item. */
	public long uid;
	/** 1-based cell of the item's 24-pixel icon. */
	public int iconIndex;
	public String description;
	public long expiresAt;
	public int flags;
	/** Position in the personal shop. */
	public int slotX, slotY;

	/**
	 * Makes the item class for a type code, or null for a code it does not know.
	 */
	public static Item create(int kind) {
		// Codes 4 and 7 to 9 and anything unknown give null, so a caller must check before
		// readFrom.
		switch (kind) {
		case 1:
			return new EquipmentItem();
		case 2:
			return new Weapon();
		case 3:
			return new Armor();
		case 5:
			return new Hero();
		case 6:
			return new Badge();
		case 10:
			return new WingItem();
		case 11:
			return new AuraItem();
		case 12:
			return new TitleItem();
		case 13:
			return new MagicTreasureItem();
		case 14:
			return new MountItem();
		case 15:
			return new AvatarFrameItem();
		default:
			return null;
		}
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		Item item = (Item) base;
		kind = item.kind;
		quality = item.quality;
		count = item.count;
		maxStack = item.maxStack;
		durability = item.durability;
		maxDurability = item.maxDurability;
		tradable = item.tradable;
		storable = item.storable;
		restriction = item.restriction;
		restrictionState = item.restrictionState;
		uid = item.uid;
		iconIndex = item.iconIndex;
		description = item.description;
		expiresAt = item.expiresAt;
		flags = item.flags;
		slotX = item.slotX;
		slotY = item.slotY;
	}

	@Override
	public void readFrom(PacketBuffer in) {
		super.readFrom(in);
		// The wire order differs from the field order: durability comes first, and quality and
		// restriction state come later. The kind is read by the caller, not here.
		durability = in.readInt();
		maxDurability = in.readInt();
		tradable = in.readInt();
		storable = in.readInt();
		// count and maxStack are signed i16.
		count = in.readShort();
		maxStack = in.readShort();
		quality = in.readByte();
		restrictionState = in.readByte();
		uid = in.readLong();
		// Unsigned, so the icon cell is 0 to 255.
		iconIndex = in.readUnsignedByte();
		description = in.readString();
	}

	/** The item details (message 567): the current durability values. */
	public void readDetail(PacketBuffer in) {
		// Only the two durability values change; everything else stays as read before.
		durability = in.readInt();
		maxDurability = in.readInt();
	}

	/** Takes amount off this stack and returns it as a new item of the same class. */
	public Item split(int amount) {
		// A new item of the same kind with every field copied; only the counts then differ. For
		// example, splitting 3 off 10 leaves 7 here and 3 in the part.
		Item part = create(kind);
		part.copyFrom(this);
		part.count = amount;
		count -= amount;
		return part;
	}

	/** An item worn down to no durability gives no stats. */
	public boolean isUsable() {
		return durability > 0;
	}

	/** Only items with a maximum durability wear down. */
	public boolean isDamageable() {
		return maxDurability > 0;
	}

	/** Worn items count only while neither their durability nor its maximum is used up. */
	public boolean isActive() {
		// Both must be positive; an item without a maximum durability is never active.
		return isUsable() && isDamageable();
	}
}
