package app;

import app.util.PacketBuffer;

/**
 * Root of the items, the scene entities and the equipment store: an id and a name, read as an int
 * and a string before the fields of each subclass.
 */
public class BaseStep {
	public int id;
	public String name;

	/** Copies the fields of another step; subclasses add theirs after calling this. */
	public void copyFrom(BaseStep base) {
		id = base.id;
		name = base.name;
	}

	/**
	 * Reads id then name; subclasses call this first, so these two always lead every layout.
	 */
	public void readFrom(PacketBuffer buffer) {
		id = buffer.readInt();
		name = buffer.readString();
	}
}
