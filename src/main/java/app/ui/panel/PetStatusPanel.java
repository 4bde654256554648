package app.ui.panel;

import app.ui.BasePanel;
import app.util.PacketBuffer;

/**
 * The pet window that messages 2562 (readFrom) and 277 (update) feed. Nothing in the client shows
 * their layout, so the payload is kept whole and not read field by field.
 */
public final class PetStatusPanel extends BasePanel {

    /**
     * Empty until the first message arrives.
     */
    private byte[] status = new byte[0];

    PetStatusPanel() {
        this.setVisible(false);
    }

    public final void readFrom(PacketBuffer buf) {
        // Takes every remaining byte, replacing what was kept; update does the same.
        this.status = buf.readBytes(buf.remaining());
    }

    public final void update(PacketBuffer buf) {
        this.readFrom(buf);
    }
}
