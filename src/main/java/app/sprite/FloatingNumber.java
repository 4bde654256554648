package app.sprite;

import app.ui.RenderCanvas;
import game.CombatFloatingNumbers;

/**
 * A rising combat number. Inside an ActorSprite it is a cell of the actor's list of pending
 * numbers, which change the actor's hp when they start to fade; on its own it is a scene node
 * that rises from a map pixel and fades out. Kind 0 is damage, 1 extra damage, 2 healing; the kind
 * picks the 16-pixel row of the number sheet.
 */
public final class FloatingNumber extends SceneNode {

    FloatingNumber next;
    int delay;
    int alpha = 255;
    int offsetX;
    int offsetY;
    int srcRow;
    int[] digits;
    int kind;
    int value;
    private long lastTime;

    public FloatingNumber(int kind, int value, int delay) {
        this.kind = kind;
        this.value = value;
        this.delay = delay;
        // Example: kind 2 (healing) draws from pixel row 32 of the number sheet.
        this.srcRow = kind * 16;
        this.digits = CombatFloatingNumbers.digits(value);
    }

    /** A damage number shown at a map pixel after delay ms. */
    public FloatingNumber(int value, int px, int py, int delay) {
        this(0, value, delay);
        this.posX = px;
        this.posY = py;
        this.offsetX = CombatFloatingNumbers.offset(value);
    }

    @Override
    public final int getLayer() {
        return 2;
    }

    @Override
    public final void update(long now) {
        // The first update counts as no time passed, so the delay only starts counting from the
        // first frame.
        long passed = this.lastTime == 0L ? 0L : now - this.lastTime;
        this.lastTime = now;
        if (this.delay > 0) {
            // The delay may go below zero; the fading then starts on the next update.
            this.delay = (int) (this.delay - passed);
            return;
        }
        // The number fades and rises 3 per frame, not per ms. From 255 it takes 85 updates to turn
        // inactive.
        this.alpha -= 3;
        this.offsetY -= 3;
        if (this.alpha <= 0) {
            this.active = false;
        }
    }

    @Override
    public final void draw(RenderCanvas canvas) {
    }

    @Override
    public final void drawOverlay(RenderCanvas g) {
        if (this.delay > 0 || ActorSprite.numberImage == null) {
            return;
        }
        // Placed 32 pixels left of its anchor, plus the offset for this value.
        int x = this.posX - 32 + this.offsetX;
        int y = this.posY + this.offsetY;
        // A 14-pixel sign cut from column 260 comes first. Each digit is then cut 22 pixels wide
        // and placed 16 pixels after the previous one.
        g.drawSpriteAlpha(ActorSprite.numberImage, x, y, 260, this.srcRow, 14, 16, this.alpha);
        x += 14;
        for (int i = 0; i < this.digits.length; ++i) {
            g.drawSpriteAlpha(ActorSprite.numberImage, x, y, this.digits[i], this.srcRow, 22, 16, this.alpha);
            x += 16;
        }
    }
}
