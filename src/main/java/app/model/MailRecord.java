package app.model;

/** A contact listed in the mail panel, one MailRow each. */
public class MailRecord {
	public String name;
	public boolean online;
	/** Index into MailCategories.NAMES. */
	public int category;
	/** Index into ClassNames.NAMES. */
	public int classIndex;
	/**
	 * These strings stay null until they are set.
	 */
	public String group;
	public String region;
	public String status;
}
