/*
 * Abstract base for drawable images. read takes the width and height from a PacketBuffer, and the
 * drawing and palette hooks are empty methods that subclasses, such as those ResourceLoader
 * builds, override with real pixel work. Callers can invoke any hook on any Sprite; a hook the
 * subclass leaves alone draws nothing.
 */
package app.ui;

import app.util.PacketBuffer;

public abstract class Sprite {


    protected int         width;
    protected int         height;
    /**
     * Set to height by read, keeping its own copy of the height that was read.
     */
    protected int         baseHeight;
    protected short[][] tiles;
    /**
     * Written by setAlpha; Font2 stores an RGB555 color here through it.
     */
    protected int         tint;
    /** Encoding progress: the next row to encode, and the pixels kept until the last row. */
    protected int         cursor;
    protected int[]       cache;
    protected Decoration handler;



    /**
     * Reads two unsigned 16-bit values, width then height; ResourceLoader has already consumed the
     * type byte before calling this. A subclass override that skips this leaves width and height
     * at 0.
     */
    public void read(final PacketBuffer buffer) {
        this.width = buffer.readUnsignedShort();
        this.height = buffer.readUnsignedShort();
        this.baseHeight = this.height;
    }

    public void drawRow(final short[] dst, final int sy, final int sx, final int ey, final int ex, final int y, final int x) {
    }

    public void drawRowMasked(final short[] dst, final int sy, final int sx, final int ey, final int ex, final int y, final int x, final int mask) {
    }

    public void applyPalette(final int brightness, final int[] palette, final int width) {
    }

    public void applyPaletteAlt(final int brightness, final int[] palette, final int width) {
    }

    public void drawRowAlpha(final short[] dst, final int sy, final int sx, final int ey, final int ex, final int y, final int x, final int alpha) {
    }

    public void drawColumnMasked(final short[] dst, final int sy, final int sx, final int ey, final int ex, final int y, final int x, final int mask) {
    }

    /**
     * Only stores the value in tint; any use of it is up to subclass drawing code.
     */
    public final void setAlpha(final int alpha) {
        this.tint = alpha;
    }

    public void drawColumnAlpha(final short[] dst, final int sy, final int sx, final int ey, final int ex, final int y, final int x, final int alpha) {
    }

    public void reset() {
    }

    public void drawRowFlipped(final short[] dst, final int sy, final int sx, final int ey, final int ex, final int y, final int x) {
    }

    public void drawColumn(final short[] dst, final int sy, final int sx, final int ey, final int ex, final int y, final int x) {
    }

    public final int getHeight() {
        return this.height;
    }

    public final int getWidth() {
        return this.width;
    }

    /** Blend hooks called by RenderCanvas.drawSpriteClipped, one per blend mode; they draw nothing here. */
    public void blendRgb(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight) {
    }

    public void addShaded(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight, int level) {
    }

    public void compositeTinted(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight, int level) {
    }

    public void drawShaded(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight, int level) {
    }

    public void drawMapped(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight) {
    }

    public void blendPerPixel(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight) {
    }

    public void drawMaskedRgb(short[] dest, int stride, int destX, int destY, int srcX, int srcY, int clipWidth, int clipHeight, int color) {
    }
}
