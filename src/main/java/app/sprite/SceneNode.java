package app.sprite;

import app.ui.RenderCanvas;

/**
 * Base of everything drawn in the scene: a position in map pixels, the world it belongs to, its
 * links in the world's depth-sorted list, an alive flag (a node that is no longer active is
 * dropped by its list) and a hover flag set by its update.
 */
public abstract class SceneNode {

    protected int posX;
    protected int posY;
    protected SceneContext world;
    /**
     * Package-private, so only code in app.sprite can relink a node within its list.
     */
    SceneNode next;
    SceneNode prev;
    EntityList list;
    protected boolean active = true;
    protected boolean hovered;

    public int getLayer() {
        return 1;
    }

    /**
     * Draw pass: 1 is drawn before 2 in a two-pass list, so lower things (corpses, floor
     * decorations) sit under the living units.
     */
    public int getRows() {
        return 2;
    }

    public void update(long now) {
    }

    public abstract void draw(RenderCanvas canvas);

    public void drawOverlay(RenderCanvas canvas) {
    }

    public final boolean isActive() {
        return this.active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final boolean isHovered() {
        return this.hovered;
    }

    public final void setWorld(SceneContext world) {
        this.world = world;
    }

    public final int getPixelX() {
        return this.posX;
    }

    public final int getPixelY() {
        return this.posY;
    }

    /**
     * Changes the key that compareDepth uses; this method does not move the node within its list.
     */
    public void setPosition(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    /**
     * Depth order: by pixel y, then by pixel x; negative when this node is drawn first.
     */
    public final int compareDepth(SceneNode other) {
        // Compares with < rather than subtracting, so extreme coordinates cannot overflow. For
        // example, (5,10) comes before (3,12), and with equal y, (3,10) comes before (5,10).
        if (this.posY != other.posY) {
            return this.posY < other.posY ? -1 : 1;
        }
        if (this.posX != other.posX) {
            return this.posX < other.posX ? -1 : 1;
        }
        return 0;
    }
}
