/*
 * Renders single characters with AWT into a small scratch image and turns them into cached
 * RunLengthImage sprites for drawing text. getGlyph paints the character, then registers this
 * object as the image source's consumer, so setPixels can encode each delivered row into
 * currentGlyph, the glyph being built. The result is stored in a 65536-slot table indexed by the
 * char value, so each character is rendered at most once. The font is built at plain style and
 * size 12, matching the 12x12 scratch image, and glyphAdvance gives the fixed horizontal step used
 * for layout.
 */
package app.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.util.Hashtable;

public final class Font2 implements ImageConsumer {

    private int     fontSize;
    private String  fontName;
    private int     fontStyle;
    /**
     * One slot per possible char value, so any char indexes it directly; null means not yet
     * rendered.
     */
    private RunLengthImage[] glyphCache;
    private RunLengthImage   currentGlyph;
    private Image   scratchImage;
    private Font    font;

    @Override
    public final void setHints(final int hints) {
    }

    public Font2(final String name, final int size, final int style, final Component c) {
        this.glyphCache = new RunLengthImage[65536];
        this.fontName = name;
        this.fontStyle = 0;
        this.fontSize = 12;
        this.font = new Font(this.fontName, this.fontStyle, this.fontSize);
        Toolkit.getDefaultToolkit().getFontMetrics(this.font);
        this.scratchImage = c.createImage(12, 12);
    }

    @Override
    public final void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final byte[] pixels, final int offset, final int scanlineStride) {
    }

    @Override
    public final void setPixels(final int x, final int y, final int w, final int h, final ColorModel model, final int[] pixels, final int offset, final int scanlineStride) {
        // Clears the top eight bits of the delivered pixels, so only the RGB bits reach the
        // encoder.
        for (int i = 0; i < pixels.length; ++i) {
            final int[] array = pixels;
            final int n = i + offset;
            array[n] &= 0xFFFFFF;
        }
        // Hands the masked row, tagged with the y given by the producer, to the glyph being built.
        this.currentGlyph.encodeRow(y, pixels, offset, 0);
    }

    @Override
    public final void setDimensions(final int w, final int h) {
    }

    @Override
    public final void setProperties(final Hashtable prop) {
    }

    public final Sprite getGlyph(final char c, final int colorHex) {
        if (this.glyphCache[c] == null) {
            final RunLengthImage[] glyphCache = this.glyphCache;
            final char c2 = c;
            final Font2 self = this;
            // Render the character white on black, then capture its pixels through this consumer
            final Graphics g = self.scratchImage.getGraphics();
            g.setColor(Color.black);
            // Fills well past the 12x12 image, so every pixel starts black before the character is
            // drawn at baseline 10.
            g.fillRect(0, 0, 255, 255);
            g.setColor(Color.white);
            g.setFont(self.font);
            g.drawString(String.valueOf(c2), 0, 10);
            g.dispose();
            // The glyph is sized from the scratch image itself, not from the character's metrics.
            self.currentGlyph = new RunLengthImage(self.scratchImage.getWidth(null), self.scratchImage.getHeight(null), (short)32767);
            self.scratchImage.getSource().startProduction(self);
            // Stores whatever currentGlyph holds once startProduction has returned.
            glyphCache[c] = self.currentGlyph;
        }
        // The tint is written onto the shared cached glyph on every call, so a glyph kept from an
        // earlier call takes the color of the latest request.
        this.glyphCache[c].setAlpha(RenderCanvas.toRgb555(colorHex));
        return this.glyphCache[c];
    }

    @Override
    public final void imageComplete(final int status) {
    }

    @Override
    public final void setColorModel(final ColorModel model) {
    }

    /**
     * Characters below 0x7F step 6 pixels and all others 12; for example 'A' gives 6 and a CJK
     * ideograph gives 12.
     */
    public static int glyphAdvance(final char ch) {
        return (ch < '\u007f') ? 6 : 12;
    }
}
