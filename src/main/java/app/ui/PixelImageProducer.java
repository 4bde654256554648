/*
 * Backs a RenderCanvas with an AWT Image by acting as that image's ImageProducer. The canvas keeps
 * one short palette index per pixel. setClipRegions converts the pixels inside each non-empty clip
 * rectangle through rgbPalette into RGB ints, one row at a time, and sends them to the single
 * stored consumer; paint then draws the image. Only one consumer is held, since addConsumer and
 * startProduction both replace it.
 */
package app.ui;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.util.Hashtable;

final class PixelImageProducer extends RenderCanvas implements ImageProducer {

    private Image        image;
    private ImageConsumer consumer;
    /**
     * One row of converted RGB values, reused for every row sent; the consumer reads it starting
     * at index x.
     */
    private int[] pixels2;
    private ColorModel colorModel;

    @Override
    protected final void paint(final Graphics g, final int x, final int y) {
        g.drawImage(this.image, x, y, null);
    }

    public PixelImageProducer() {
    }

    @Override
    public final void setClipRegions(final Rectangle[] clips) {
        // A push runs only while modified is false, and the flag is set before any row goes out.
        if (this.modified) {
            return;
        }
        this.modified = true;
        for (int idx = 0; idx < clips.length; ++idx) {
            if (!clips[idx].isEmpty()) {
                final ImageConsumer consumer = this.consumer;
                final int w = clips[idx].width;
                final int h = clips[idx].height;
                int x = clips[idx].x;
                int y = clips[idx].y;
                // Negative origins are clamped to 0; the stride and the setPixels width use the
                // clipped width.
                if (x < 0) {
                    x = 0;
                }
                if (y < 0) {
                    y = 0;
                }
                int xe = x + w;
                int ye = y + h;
                if (xe > this.size.width) {
                    xe = this.size.width;
                }
                if (ye > this.size.height) {
                    ye = this.size.height;
                }
                // Worked example for width 100 and clip (10,5,20,3): offset starts at 510, cw is
                // 20 and stride is 80, so after each 20-pixel row the offset lands on column 10 of
                // the next row.
                int offset = y * this.size.width + x;
                final int cw = Math.max(0, xe - x);
                final int stride = this.size.width - cw;
                for (int yp = y; yp < ye; ++yp) {
                    for (int xp = x; xp < xe; ++xp) {
                        this.pixels2[xp] = RenderCanvas.rgbPalette[this.pixels[offset++]];
                    }
                    consumer.setPixels(x, yp, cw, 1, this.colorModel, this.pixels2, x, this.pixels2.length);
                    offset += stride;
                }
            }
        }
        // 2 is ImageConsumer.SINGLEFRAMEDONE: one frame is complete and more may follow.
        this.consumer.imageComplete(2);
    }

    @Override
    public final void requestTopDownLeftRightResend(final ImageConsumer c) {
    }

    public final void initialize(final int width, final int height, final Component c) {
        super.initialize(width, height, c);
        this.pixels = new short[width * height];
        this.pixels2 = new int[width];
        // setClipRegions sends to whichever consumer addConsumer or startProduction last stored,
        // so one must be stored before the first push.
        this.image = Toolkit.getDefaultToolkit().createImage(this);
        this.image.getWidth(null);
        // 24-bit RGB with red, green and blue in the high, middle and low bytes, and no alpha.
        this.colorModel = new DirectColorModel(24, 16711680, 65280, 255);
    }

    public final boolean isConsumer(final ImageConsumer ic) {
        final boolean b;
        if (ic != this.consumer) {
            b = false;
        }
        else {
            b = true;
        }
        return b;
    }

    public final void removeConsumer(final ImageConsumer ic) {
    }

    public final void startProduction(final ImageConsumer ic) {
        this.consumer = ic;
        ic.setDimensions(this.size.width, this.size.height);
        // 1 is ImageConsumer.RANDOMPIXELORDER, since setClipRegions sends only the rows of the
        // given rectangles.
        ic.setHints(1);
        ic.setProperties(new Hashtable<>());
    }

    public final void addConsumer(final ImageConsumer ic) {
        this.consumer = ic;
    }
}
