package app.sprite;

import app.model.FlaggedStep;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.TextLabel;

/**
 * Scene sprite of an NPC, described by a FlaggedStep record: its image (by the record's value)
 * and name. A hidden NPC is drawn only in the admin view, faded.
 */
public final class NpcSprite extends SceneNode {

    /** NPC images by index; slot 1 filled means the NPC images are loaded. */
    public static final Sprite[] frames = new Sprite[200];

    private FlaggedStep data;
    private int nameWidth;
    private boolean adminView;

    public final void setData(FlaggedStep data) {
        this.data = data;
        this.posX = world.cellToPixelX(data.cellX);
        this.posY = world.cellToPixelY(data.cellY);
        this.nameWidth = data.name == null ? 0 : TextLabel.measureText(data.name);
    }

    public final FlaggedStep getData() {
        return this.data;
    }

    /** Pixel x where projectiles leave the NPC. */
    public final int getScreenX() {
        return this.posX;
    }

    /** Pixel y where projectiles leave the NPC, 40 pixels above its feet. */
    public final int getScreenY() {
        return this.posY - 40;
    }

    public final void setAdminView(boolean adminView) {
        this.adminView = adminView;
    }

    private boolean isShown() {
        return this.data.visible || this.adminView;
    }

    @Override
    public final void draw(RenderCanvas g) {
        if (!isShown()) {
            return;
        }
        // An image value outside 0 to 199 counts as missing instead of throwing.
        Sprite s = this.data.value >= 0 && this.data.value < frames.length ? frames[this.data.value] : null;
        if (s == null) {
            // While the image is missing, a half-transparent black 30 by 52 box stands in.
            g.shadeRect(this.posX - 15, this.posY - 50, 30, 52, 2130706432);
            return;
        }
        int x = this.posX - s.getWidth() / 2;
        // The image is centred on x, with its bottom edge 10 pixels below the cell centre.
        int y = this.posY - s.getHeight() + 10;
        // Hidden NPCs only get here in the admin view, and they are drawn faded at alpha 120.
        if (!this.data.visible) {
            g.drawSpriteAlpha(s, x, y, 120);
        } else if (world.getHoverNode() == this) {
            g.drawSprite(s, x, y, 40);
        } else {
            g.drawSpriteAt(s, x, y);
        }
    }

    @Override
    public final void drawOverlay(RenderCanvas g) {
        if (isShown() && this.data.name != null) {
            // -256 is opaque yellow in ARGB (0xFFFFFF00).
            SceneContext.drawName(g, this.data.name, this.posX - this.nameWidth / 2, this.posY - 70, -256);
        }
    }

    @Override
    public final void update(long now) {
        int px = world.getMouseX();
        int py = world.getMouseY();
        // A hidden NPC cannot be hovered outside the admin view.
        this.hovered = isShown() && px > this.posX - 15 && px < this.posX + 15 && py > this.posY - 50
                && py < this.posY + 2;
    }
}
