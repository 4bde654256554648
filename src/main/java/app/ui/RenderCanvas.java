/*
 * Software renderer that draws lines, rectangles, text and sprites into a 16-bit RGB555 pixel
 * array laid out in rows of size.width. Drawing calls first add the translate offset, then trim to
 * the clip rectangle before writing pixels, and on success grow dirtyRegion to cover what they
 * wrote. The clip starts empty, so reset or setClip must run after initialize or nothing can be
 * drawn. Colour work goes through static lookup tables built once for all 32768 RGB555 values, and
 * RunLengthImage reads these tables directly.
 */
package app.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class RenderCanvas
{

    /**
     * Outlines a w by h box whose right column is x+w-1 and bottom row y+h-1; drawLine excludes
     * its end point, so each edge is exactly w or h pixels long.
     */
    public final void drawFrame(int x, int y, int w, int h, int col)
    {
        drawLine(x, y, x + w, y, col);
        drawLine(x, (y + h) - 1, x + w, (y + h) - 1, col);
        drawLine(x, y, x, y + h, col);
        drawLine((x + w) - 1, y, (x + w) - 1, y + h, col);
    }

    public final void drawString(String text, int x, int y, int col)
    {
        drawChars(text.toCharArray(), 0, text.length(), x, y, col);
    }

    /**
     * Draws the characters one at a time, moving right by each glyph's advance; alpha follows
     * drawSpriteAlpha's range, so 8 or less draws nothing and 248 or more draws opaque.
     */
    public final void drawStringAlpha(String text, int x, int y, int col, int alpha)
    {
        int len = text.length();
        for (int i = 0; i < len; i++)
        {
            char c = text.charAt(i);
            drawCharAlpha(c, x, y, col, alpha);
            x += Font2.glyphAdvance(c);
        }

    }

    /**
     * Draws the font's glyph sprite for ch in colour col through the plain sprite path, so font
     * must have been set by initialize first.
     */
    public final void drawChar(char ch, int x, int y, int col)
    {
        drawSpriteAt(font.getGlyph(ch, col), x, y);
    }

    public final void drawCharAlpha(char ch, int x, int y, int col, int alpha)
    {
        drawSpriteAlpha(font.getGlyph(ch, col), x, y, alpha);
    }

    protected void paint(Graphics g, int x, int y)
    {
    }

    /**
     * Expands an RGB555 value to opaque ARGB through rgbPalette, so c must be in 0..32767.
     * Example: 32264 gives 0xFFF88040.
     */
    public static final int toArgb(short c)
    {
        return rgbPalette[c];
    }

    /**
     * Draws only vertical and horizontal lines: the fixed coordinate must lie inside the clip, and
     * the moving one is clamped to the clip range. The end point is excluded, so a line from y 0
     * to y 5 fills rows 0 to 4, and the endpoints may come in either order because the loop starts
     * at the smaller one.
     */
    public final void drawLine(int x1, int y1, int x2, int y2, int col)
    {
        y1 += offset.y;
        y2 += offset.y;
        short rgb = toRgb555(col);
        if ((x1 = x1 + offset.x) == (x2 = x2 + offset.x))
        {
            // A vertical line outside the clip columns returns here, before dirtyRegion is
            // touched.
            if (x1 < clip.x || x1 >= clip.x + clip.width)
                return;
            if (y1 < clip.y)
                y1 = clip.y;
            else if (y1 > clip.y + clip.height)
                y1 = clip.y + clip.height;
            if (y2 < clip.y)
                y2 = clip.y;
            else if (y2 > clip.y + clip.height)
                y2 = clip.y + clip.height;
            short value = rgb;
            int len = Math.abs(y2 - y1);
            int start = Math.min(y1, y2);
            int column = x1;
            int end = start + len;
            // pos starts at the top pixel, and adding size.width steps one row down.
            int pos = size.width * start + column;
            int row;
            for (row = start; row < end; row++)
            {
                pixels[pos] = value;
                pos += size.width;
            }

        } else
        if (y1 == y2)
        {
            if (y1 < clip.y || y1 >= clip.y + clip.height)
                return;
            if (x1 < clip.x)
                x1 = clip.x;
            else if (x1 > clip.x + clip.width)
                x1 = clip.x + clip.width;
            if (x2 < clip.x)
                x2 = clip.x;
            else if (x2 > clip.x + clip.width)
                x2 = clip.x + clip.width;
            short value = rgb;
            int len = Math.abs(x2 - x1);
            int row = y1;
            int start = Math.min(x1, x2);
            int end = start + len;
            int pos = size.width * row + start;
            for (int column = start; column < end; column++)
                pixels[pos++] = value;

        }
        // dirtyRegion is kept in canvas coordinates, after the offset. An empty region is replaced
        // rather than extended, because Rectangle.add on an empty rectangle would pull its zero
        // origin into the result.
        if (dirtyRegion.isEmpty())
            dirtyRegion.setBounds(x1, y1, 1, 1);
        else
            dirtyRegion.add(x1, y1);
        dirtyRegion.add(x2, y2);
        modified = false;
    }

    /**
     * Draws the whole sprite through blend mode 2 with alpha 40, which reaches the sprite as level
     * 5 after the shift by 3.
     */
    public final void drawSprite(Sprite spr, int x, int y, int blend)
    {
        drawSpriteClipped(spr, x, y, 0, 0, spr.getWidth(), spr.getHeight(), 2, 40);
    }

    public final void drawSpriteFixed(Sprite spr, int x, int y, int blend, int w, int h, int srcX, int srcY)
    {
        drawSpriteClipped(spr, x, y, blend, 0, 70, 140, 2, 36);
    }

    public final void drawSpriteRegion(Sprite spr, int x, int y, int srcX, int srcY, int w, int h)
    {
        drawSpriteClipped(spr, x, y, srcX, srcY, w, h, 0, 0);
    }

    public void setClipRegions(Rectangle regions[])
    {
    }

    /**
     * Sets only size and font; the clip is still empty afterwards, so reset or setClip must follow
     * before anything is drawn.
     */
    public void initialize(int width, int height, Component host)
    {
        size = new Dimension(width, height);
        font = new Font2("\u5B8B\u4F53", 0, 12, host);
    }

    public final void drawSpriteAt(Sprite spr, int x, int y)
    {
        drawSpriteClipped(spr, x, y, 0, 0, spr.getWidth(), spr.getHeight(), 0, 0);
    }

    /**
     * Stores the clip in canvas coordinates: rgn is shifted by the current offset and then cut to
     * the canvas. Example: with offset 0 and a 100x100 canvas, rgn (-5, 10, 20, 95) becomes (0,
     * 10, 15, 90).
     */
    public final void setClip(Rectangle rgn)
    {
        int h = rgn.height;
        int w = rgn.width;
        int cy = rgn.y;
        int cx = rgn.x;
        cy += offset.y;
        if ((cx += offset.x) < 0)
        {
            w += cx;
            cx = 0;
        }
        if (cy < 0)
        {
            h += cy;
            cy = 0;
        }
        if (cx + w > size.width)
            w = size.width - cx;
        if (cy + h > size.height)
            h = size.height - cy;
        clip.setBounds(cx, cy, w, h);
    }

    /**
     * Reverses setClip's shift, so the result is in the caller's translated coordinates; any
     * trimming setClip did to fit the canvas remains.
     */
    public final void getClip(Rectangle rgn)
    {
        rgn.setBounds(clip.x - offset.x, clip.y - offset.y, clip.width, clip.height);
    }

    /**
     * Trims the destination rectangle in three passes: to the clip, then to the canvas, then to
     * the sprite's own bounds. Each pixel cut from the left or top moves srcX or srcY by the same
     * amount, so source and destination stay aligned. Example: clip x 0, x -3, w 10 becomes x 0,
     * srcX 3, w 7. alpha ranges 0 to 255.
     */
    public final void drawSpriteClipped(Sprite spr, int x, int y, int srcX, int srcY, int w, int h, int blend, int alpha)
    {
        // The assignments inside this condition apply the offset, so x and y are in canvas
        // coordinates from here on.
        if ((x = x + offset.x) + w <= clip.x || (y = y + offset.y) + h <= clip.y || x >= clip.x + clip.width || y >= clip.y + clip.height)
            return;
        if (x < clip.x)
        {
            int d = clip.x - x;
            srcX += d;
            w -= d;
            x = clip.x;
        }
        if (y < clip.y)
        {
            int d = clip.y - y;
            srcY += d;
            h -= d;
            y = clip.y;
        }
        if (x + w > clip.x + clip.width)
            w = (clip.x + clip.width) - x;
        if (y + h > clip.y + clip.height)
            h = (clip.y + clip.height) - y;
        if (x < 0)
        {
            int d = -x;
            srcX += d;
            w -= d;
            x = 0;
        }
        if (y < 0)
        {
            int d = -y;
            srcY += d;
            h -= d;
            y = 0;
        }
        if (x + w > size.width)
            w = size.width - x;
        if (y + h > size.height)
            h = size.height - y;
        if (srcX < 0)
        {
            int d = -srcX;
            x += d;
            w -= d;
            srcX = 0;
        }
        if (srcY < 0)
        {
            int d = -srcY;
            y += d;
            h -= d;
            srcY = 0;
        }
        if (srcX + w > spr.getWidth())
            w = spr.getWidth() - srcX;
        if (srcY + h > spr.getHeight())
            h = spr.getHeight() - srcY;
        // If trimming left an empty or out-of-range rectangle, nothing is drawn and dirtyRegion
        // stays as it was.
        if (x >= size.width || y >= size.height || srcX >= spr.getWidth() || srcY >= spr.getHeight() || w <= 0 || h <= 0)
            return;
        // Mode 1 at nearly full alpha looks the same as an opaque draw, so it falls through to the
        // default path.
        if (blend == 1 && alpha > 248)
            blend = 0;
        try
        {
            // alpha >> 3 turns 0..255 into the 0..31 level the shade tables index, while mode 6
            // receives the unshifted value. Mode 0 and any unlisted number use blendRgb.
            switch (blend)
            {
            default:
                spr.blendRgb(pixels, size.width, x, y, srcX, srcY, w, h);
                break;
            case 1:
                spr.addShaded(pixels, size.width, x, y, srcX, srcY, w, h, alpha >> 3);
                break;

            case 2:
                spr.compositeTinted(pixels, size.width, x, y, srcX, srcY, w, h, alpha >> 3);
                break;

            case 3:
                spr.drawShaded(pixels, size.width, x, y, srcX, srcY, w, h, alpha >> 3);
                break;

            case 4:
                spr.drawMapped(pixels, size.width, x, y, srcX, srcY, w, h);
                break;

            case 5:
                spr.blendPerPixel(pixels, size.width, x, y, srcX, srcY, w, h);
                break;

            case 6:
                spr.drawMaskedRgb(pixels, size.width, x, y, srcX, srcY, w, h, alpha);
                break;
            }
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            // An out-of-bounds index from a malformed sprite is reported once per canvas and the
            // draw is dropped without marking it dirty; pixels written before the exception stay.
            if(!warned)
            {
                warned = true;
                System.err.println("Skipped an invalid sprite frame: " + e);
            }
            return;
        }
        if (dirtyRegion.isEmpty())
            dirtyRegion.setBounds(x, y, w, h);
        else
        {
            dirtyRegion.add(x, y);
            dirtyRegion.add(x + w, y + h);
        }
        modified = false;
    }

    public final int getWidth()
    {
        return size.width;
    }

    /**
     * Here offset is the start index into chars and shadows the field; the translate offset is
     * still applied inside drawChar.
     */
    public final void drawChars(char chars[], int offset, int count, int x, int y, int col)
    {
        for (int i = 0; i < count; i++)
        {
            char c = chars[offset++];
            drawChar(c, x, y, col);
            x += Font2.glyphAdvance(c);
        }

    }

    /**
     * Blends a solid rectangle over the pixels, taking the opacity from the top byte of col scaled
     * to 0..31. Level 0 draws nothing and 31 overwrites; between them each pixel becomes
     * shadeTable[pixel][31-a] plus the tint's shadeTable[shadow][a]. Example: col 0x80000000 gives
     * level 16 and a black tint whose shade is 0, so each pixel is only scaled by 15/31.
     */
    public final void shadeRect(int x, int y, int w, int h, int col)
    {
        // The unsigned shift keeps a high alpha byte from turning negative.
        int a = col >>> 24 >> 3;
        if (a == 0)
            return;
        // Only the clip is checked, not the canvas, because reset and setClip keep the clip inside
        // the canvas.
        if ((x = x + offset.x) + w <= clip.x || (y = y + offset.y) + h <= clip.y || x >= clip.x + clip.width || y >= clip.y + clip.height)
            return;
        short shadow = toRgb555(col);
        if (x < clip.x)
        {
            int d = clip.x - x;
            w -= d;
            x = clip.x;
        }
        if (y < clip.y)
        {
            int d = clip.y - y;
            h -= d;
            y = clip.y;
        }
        if (x + w > clip.x + clip.width)
            w = (clip.x + clip.width) - x;
        if (y + h > clip.y + clip.height)
            h = (clip.y + clip.height) - y;
        int ex = x + w;
        int ey = y + h;
        int row = y;
        int pos = size.width * row + x;
        // skip moves pos from the end of one row's span to the start of the next.
        int skip = size.width - w;
        if (a < 31)
        {
            int invAlpha = 31 - a;
            short tintShade;
            // For each channel the two shaded terms sum to at most 31, so the short addition never
            // carries into the next channel. A zero tint shade lets the darken-only loop run.
            if ((tintShade = shadeTable[shadow][a]) == 0)
            {
                for (; row < ey; pos += skip)
                {
                    for (int column = x; column < ex; column++)
                    {
                        pixels[pos] = shadeTable[pixels[pos]][invAlpha];
                        pos++;
                    }

                    row++;
                }

            } else
            {
                for (; row < ey; pos += skip)
                {
                    for (int column = x; column < ex; column++)
                    {
                        pixels[pos] = (short)(shadeTable[pixels[pos]][invAlpha] + tintShade);
                        pos++;
                    }

                    row++;
                }

            }
        } else
        {
            for (; row < ey; pos += skip)
            {
                for (int column = x; column < ex; column++)
                    pixels[pos++] = shadow;

                row++;
            }

        }
        if (dirtyRegion.isEmpty())
            dirtyRegion.setBounds(x, y, w, h);
        else
        {
            dirtyRegion.add(x, y);
            dirtyRegion.add(x + w, y + h);
        }
        modified = false;
    }

    /**
     * Opens the clip to the whole canvas, empties dirtyRegion and drops any translation; an empty
     * dirtyRegion means nothing has been drawn since.
     */
    public final void reset()
    {
        clip.setBounds(0, 0, size.width, size.height);
        dirtyRegion.setBounds(0, 0, 0, 0);
        offset.setLocation(0, 0);
    }

    /**
     * Offsets add up across calls and shift later draws and setClip; getClip subtracts them back.
     */
    public final void translate(int dx, int dy)
    {
        offset.x += dx;
        offset.y += dy;
    }

    /**
     * Delegates to paint at origin 0,0; the base paint is empty.
     */
    public final void paintAll(Graphics g)
    {
        paint(g, 0, 0);
    }

    public final void drawSpriteAlpha(Sprite spr, int x, int y, int alpha)
    {
        drawSpriteAlpha(spr, x, y, 0, 0, spr.getWidth(), spr.getHeight(), alpha);
    }

    /**
     * Alpha 8 or less draws nothing, 248 or more draws opaque through mode 0, and anything between
     * uses mode 1, where addShaded gets alpha >> 3 (for example, 128 becomes 16).
     */
    public final void drawSpriteAlpha(Sprite spr, int x, int y, int srcX, int srcY, int w, int h, int alpha)
    {
        if (alpha <= 8)
            return;
        if (alpha >= 248)
        {
            drawSpriteClipped(spr, x, y, srcX, srcY, w, h, 0, 0);
            return;
        } else
        {
            drawSpriteClipped(spr, x, y, srcX, srcY, w, h, 1, alpha);
            return;
        }
    }

    public final int getHeight()
    {
        return size.height;
    }

    /**
     * Set when the first bad sprite is reported, so later failures print nothing.
     */
    private boolean warned;

    /**
     * Keeps the top five bits of each 8-bit channel and drops alpha. Example: 0xFF8040 gives r 31,
     * g 16, b 8, packed as 32264.
     */
    public static final short toRgb555(int c)
    {
        int r = (c >> 16 & 0xff) >> 3;
        int g = (c >> 8 & 0xff) >> 3;
        int b = (c & 0xff) >> 3;
        return (short)(r << 10 | g << 5 | b);
    }

    protected Dimension size;

    /**
     * RGB555 values indexed as size.width * row + column.
     */
    protected short pixels[];

    protected boolean modified;

    /**
     * In canvas coordinates, already offset; empty until reset or setClip.
     */
    private Rectangle clip = new Rectangle();

    /**
     * Union of the areas written since reset, in canvas coordinates.
     */
    private Rectangle dirtyRegion = new Rectangle();

    private Font2 font;

    private Point offset = new Point();

    /**
     * Maps RGB555 to opaque ARGB.
     */
    static final int rgbPalette[];

    static final short grayPalette[];

    /**
     * Indexed [colour][level]: each channel is scaled by level/31, so level 31 returns the colour
     * unchanged and level 0 gives black.
     */
    static final short shadeTable[][];

    /**
     * brightRed, brightGreen and brightBlue each hold one channel raised by the level, capped at
     * 31 and already shifted into place, so OR-ing the three gives a full colour.
     */
    static final short brightRed[][];

    static final short brightGreen[][];

    static final short brightBlue[][];

    /**
     * The dark tables split shadeTable's scaling by channel in the same way.
     */
    static final short darkRed[][];

    static final short darkGreen[][];

    static final short darkBlue[][];

    // Lookup tables indexed by every RGB555 colour.
    static 
    {
        // Each 32768 by 32 table holds 2 MiB of short data, built once when the class loads.
        rgbPalette = new int[32768];
        grayPalette = new short[32768];
        shadeTable = new short[32768][32];
        brightRed = new short[32768][32];
        brightGreen = new short[32768][32];
        brightBlue = new short[32768][32];
        darkRed = new short[32768][32];
        darkGreen = new short[32768][32];
        darkBlue = new short[32768][32];
        int idx = 0;
        do
        {
            int r = idx >> 10 & 0x1f;
            int g = idx >> 5 & 0x1f;
            int b = idx & 0x1f;
            // Shifting left by 3 maps 5-bit 31 to 248, not 255, so white becomes 0xFFF8F8F8.
            r <<= 3;
            g <<= 3;
            b <<= 3;
            rgbPalette[idx] = 0xff000000 | r << 16 | g << 8 | b;
        }
        while (++idx < 32768);
        idx = 0;
        do
        {
            int r = idx >> 10 & 0x1f;
            int g = idx >> 5 & 0x1f;
            int b = idx & 0x1f;
            int a = 0;
            do
            {
                // Example: r 31 at level 15 gives 31*15/31 = 15.
                int sr = r * a / 31;
                int sg = g * a / 31;
                int sb = b * a / 31;
                shadeTable[idx][a] = (short)(sr << 10 | sg << 5 | sb);
            } while (++a < 32);
        } while (++idx < 32768);
        idx = 0;
        do
        {
            int gray = idx >> 10 & 0x1f;
            // Weights the 5-bit channels 3:6:1. Example: r 31, g 16, b 8 gives (93+96+8)/10 = 19,
            // copied into all three channels.
            gray = gray * 3 + (idx >> 5 & 0x1f) * 6 + (idx & 0x1f);
            gray /= 10;
            grayPalette[idx] = (short)(gray << 10 | gray << 5 | gray);
        } while (++idx < 32768);
        idx = 0;
        do
        {
            int r = idx >> 10 & 0x1f;
            int g = idx >> 5 & 0x1f;
            int b = idx & 0x1f;
            int a = 0;
            do
            {
                int br = r + a;
                int bg = g + a;
                int bb = b + a;
                // Example: channel 20 raised by level 15 would be 35 and is capped at 31.
                br = br <= 31 ? br : 31;
                bg = bg <= 31 ? bg : 31;
                bb = bb <= 31 ? bb : 31;
                brightRed[idx][a] = (short)(br << 10);
                brightGreen[idx][a] = (short)(bg << 5);
                brightBlue[idx][a] = (short)bb;
            } while (++a < 32);
        } while (++idx < 32768);
        idx = 0;
        do
        {
            int r = idx >> 10 & 0x1f;
            int g = idx >> 5 & 0x1f;
            int b = idx & 0x1f;
            int a = 0;
            do
            {
                int dr = r * a / 31;
                int dg = g * a / 31;
                int db = b * a / 31;
                darkRed[idx][a] = (short)(dr << 10);
                darkGreen[idx][a] = (short)(dg << 5);
                darkBlue[idx][a] = (short)db;
            } while (++a < 32);
        } while (++idx < 32768);
    }
}
