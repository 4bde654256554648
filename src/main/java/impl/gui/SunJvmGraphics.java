/*
 * Renders through java.awt by wrapping a 16-bit 5-5-5 RGB BufferedImage; initialize must run
 * before paint, which draws that image at the given offset.
 */
package impl.gui;

import app.ui.RenderCanvas;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

/**
 * Provides the graphics engine to render using java.awt.
 */
public class SunJvmGraphics extends RenderCanvas {
    private BufferedImage image;
    
    @Override
    public final void initialize(final int width, final int height, final Component component) {
        super.initialize(width, height, component);
        this.image = new BufferedImage(width, height, BufferedImage.TYPE_USHORT_555_RGB);
        // The pixels field and the image share the DataBufferUShort's array rather than a copy, so
        // writing pixels changes the image.
        this.pixels = ((DataBufferUShort)this.image.getRaster().getDataBuffer()).getData();
    }
    
    @Override
    protected final void paint(final Graphics graphics, final int x, final int y) {
        graphics.drawImage(this.image, x, y, null);
    }
}
