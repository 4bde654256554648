/*
 * Converts an AWT image into an RleImage by acting as the consumer of the image's producer. The
 * constructor starts production, and setDimensions allocates the sprite with an empty row for each
 * line. The setPixels calls then encode rows as they arrive: full-width indexed rows go straight
 * to encodeIndexedRow, and anything else is turned into ARGB and assembled in the sprite's row
 * cache first. imageComplete compacts the rows on success and marks the load done, after which
 * getSprite hands the sprite out.
 */
package app.ui;

import java.awt.Image;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * Turns an AWT image (jpg, gif, png) into an RleImage by consuming its pixels row by row.
 */
public final class ImageLoader implements ImageConsumer {

    private RleImage sprite;
    /**
     * Set by imageComplete whatever its status, so a failed or aborted load also counts as done.
     */
    private boolean done;

    public ImageLoader(Image image) {
        image.getSource().startProduction(this);
    }

    /** The sprite once every row is encoded, else null. */
    public final Sprite getSprite() {
        return this.done ? this.sprite : null;
    }

    public final boolean isDone() {
        return this.done;
    }

    public final void setDimensions(int width, int height) {
        this.sprite = new RleImage(width, height);
        for (int y = 0; y < height; ++y) {
            this.sprite.tiles[y] = new short[0];
        }
    }

    public final void setProperties(Hashtable properties) {
    }

    public final void setColorModel(ColorModel model) {
    }

    public final void setHints(int hints) {
    }

    public final void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int offset, int scansize) {
        // Only whole rows starting at column 0 can be encoded directly from palette indices;
        // partial pieces fall through to the ARGB path.
        if (model instanceof IndexColorModel && x == 0 && w == this.sprite.width) {
            for (int row = 0; row < h; ++row) {
                this.sprite.encodeIndexedRow(y + row, pixels, offset + row * scansize, (IndexColorModel) model);
            }
        } else {
            int[] argb = new int[w];
            for (int row = 0; row < h; ++row) {
                for (int col = 0; col < w; ++col) {
                    // The mask turns the signed byte into a palette index from 0 to 255.
                    argb[col] = model.getRGB(pixels[offset + row * scansize + col] & 0xff);
                }
                setRow(x, y + row, w, argb);
            }
        }
    }

    public final void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int offset, int scansize) {
        int[] argb = new int[w];
        for (int row = 0; row < h; ++row) {
            for (int col = 0; col < w; ++col) {
                argb[col] = model.getRGB(pixels[offset + row * scansize + col]);
            }
            setRow(x, y + row, w, argb);
        }
    }

    /** Rows may arrive in pieces; each piece is kept in the row cache until the row is whole. */
    private void setRow(int x, int y, int w, int[] argb) {
        int width = this.sprite.width;
        if (this.sprite.cache == null) {
            this.sprite.cache = new int[width * this.sprite.height];
        }
        System.arraycopy(argb, 0, this.sprite.cache, y * width + x, w);
        // A row is encoded when the piece ending at the right edge arrives, so earlier pieces of
        // that row must already be in the cache: with width 100, pieces at x=0 w=60 and x=60 w=40
        // trigger encoding on the second, as 60+40 = 100.
        if (x + w >= width) {
            this.sprite.encodeRow(y, this.sprite.cache, y * width);
        }
    }

    public final void imageComplete(int status) {
        if (this.sprite != null && status != IMAGEERROR && status != IMAGEABORTED) {
            this.sprite.compactRows();
        }
        this.done = true;
    }
}
