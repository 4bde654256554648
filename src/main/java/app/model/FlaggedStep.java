/*
 * Extends Step with an int value and enabled and visible flags that start true, sets kind to 2,
 * and copies or reads these after Step's own fields.
 */
package app.model;

import app.BaseStep;
import app.util.PacketBuffer;

public final class FlaggedStep extends Step {
	public boolean enabled, visible;
	public int value;

	public FlaggedStep() {
		enabled = true;
		visible = true;
		kind = 2;
	}

	@Override
	public final void copyFrom(BaseStep base) {
		super.copyFrom(base);
		final FlaggedStep step = (FlaggedStep)base;

		value = step.value;
		enabled = step.enabled;
		visible = step.visible;
	}

	@Override
	public final void readFrom(PacketBuffer buffer) {
		super.readFrom(buffer);
		value = buffer.readInt();
		enabled = buffer.readBoolean();
		visible = buffer.readBoolean();
	}
}
