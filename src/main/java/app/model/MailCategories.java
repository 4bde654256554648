package app.model;

/**
 * Fixed tables for lists and titles: NAMES, the contact categories of the mail list; colors, the
 * title colours (a player's guild title, a guild sign's name); labels, the guild rank titles. The
 * real texts and colours are not in the repository: these are placeholders (blank texts, white).
 */
public final class MailCategories {
	public static final String[] NAMES = {"", "", ""};
	public static final int[] colors = {0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff, 0xffffffff};
	public static final String[] labels = {"", "", ""};

	private MailCategories() {
	}
}
