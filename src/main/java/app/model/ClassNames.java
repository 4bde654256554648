package app.model;

import app.BaseStep;
import app.util.PacketBuffer;
import game.WingClient;

/** A player in the scene (step kind 3); NAMES holds the names of the three classes. */
public class ClassNames extends Actor {
	public static final String[] NAMES = {"\u654f\u6377", "\u667a\u6167", "\u5f3a\u58ee"};

	/** 0 dexterity class, 1 wisdom class, 2 strength class. */
	public int classIndex;
	public int genderIndex;
	public int appearance;
	public int appearanceVariant;
	public int mana, maxMana;
	/** The monster the player is shown as, or -1 for the hero model. */
	public int monsterId = -1;
	/** Tens: aura sheet, units: aura colour 1 to 8; 0 for none. */
	public int aura;
	public int karma;
	/** The ids shown for the player's worn items. */
	public int[] attributes;
	/** The text shown over the player; for the own hero, non-empty while the stall is open. */
	public String chatText = "";
	public int effect;
	public boolean friendly;
	public int shield;
	public int guildId, guildRank, guildBadge;
	public String guildName;
	/** Rank positions per score table, 0 when unranked. */
	public int[] scores;
	/** Rank and status of the player in the lists of messages 1538 and 1540. */
	public int rank, status;

	public ClassNames() {
		kind = 3;
	}

	/** Red for a negative karma, white otherwise. */
	public int getNameColor() {
		// ARGB opaque red or opaque white; a karma of 0 gives white.
		return karma < 0 ? 0xffff0000 : 0xffffffff;
	}

	@Override
	public void copyFrom(BaseStep base) {
		super.copyFrom(base);
		ClassNames player = (ClassNames) base;
		classIndex = player.classIndex;
		genderIndex = player.genderIndex;
		appearance = player.appearance;
		appearanceVariant = player.appearanceVariant;
		mana = player.mana;
		maxMana = player.maxMana;
		monsterId = player.monsterId;
		aura = player.aura;
		karma = player.karma;
		// attributes and scores are shared with base, not copied, so a change to either array
		// shows in both players.
		attributes = player.attributes;
		chatText = player.chatText;
		effect = player.effect;
		friendly = player.friendly;
		shield = player.shield;
		guildId = player.guildId;
		guildRank = player.guildRank;
		guildBadge = player.guildBadge;
		guildName = player.guildName;
		scores = player.scores;
	}

	/**
	 * After the Actor fields: u8 class, u8 gender, u8 appearance, i16 monster id (-1 for the hero
	 * model), then the look part (WingClient.readLook; placed last by this project's choice).
	 */
	@Override
	public void readFrom(PacketBuffer buffer) {
		super.readFrom(buffer);
		// Read unsigned; only 0 to 2 index NAMES.
		classIndex = buffer.readUnsignedByte();
		genderIndex = buffer.readUnsignedByte();
		appearance = buffer.readUnsignedByte();
		// Signed i16, so -1 arrives as the hero model.
		monsterId = buffer.readShort();
		// Reads the remaining look fields, which must follow the ones above in this order.
		WingClient.readLook(this, buffer);
	}
}
