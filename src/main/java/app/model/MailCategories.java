package app.model;

import game.PetTypeSupport;

/**
 * Fixed tables for lists and titles: NAMES, the contact categories of the mail list; colors, the
 * title colours (a player's guild title, a guild sign's name); labels, the guild rank titles. The
 * real texts and colours are not in the repository: these are placeholders (blank texts, white),
 * to which PetTypeSupport adds the pet entry (6).
 */
public final class MailCategories {
	public static final String[] NAMES = {"", "", ""};
	public static final int[] colors = PetTypeSupport.extendColors(new int[] {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff});
	public static final String[] labels = PetTypeSupport.extendLabels(new String[] {"", "", ""});

	private MailCategories() {
	}
}
