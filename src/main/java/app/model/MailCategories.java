package app.model;

import game.PetTypeSupport;

/**
 * Fixed tables for lists and titles: NAMES, the guild rank titles of the guild window's member
 * rows (MailRow); colors, the title colours (a player's guild title, a guild sign's name);
 * labels, the same rank titles over a player's head. Ranks 0 to 2 are the code's: 2 is the leader
 * (会长, SceneController), 1 the vice leader (ranks 1 and 2 may invite and take from the storage;
 * 1819 names 会长和副会长), 0 a member (会员: this project's word). The colours are placeholders
 * (white), to which PetTypeSupport adds the pet entry (6).
 */
public final class MailCategories {
	public static final String[] NAMES = {"会员", "副会长", "会长"};
	/**
	 * Eight opaque white ARGB entries, indexed by Npc.colorIndex; the array used is the one
	 * extendColors returns.
	 */
	public static final int[] colors = PetTypeSupport.extendColors(new int[] {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff});
	/**
	 * Static fields initialise in textual order, so NAMES must stay declared above this line.
	 */
	public static final String[] labels = PetTypeSupport.extendLabels(NAMES);

	private MailCategories() {
	}
}
