/*
 * Stores an image as run-length encoded rows of opaque and transparent spans with no per-pixel
 * colour, so opaque pixels take the single RGB555 value tint or a colour derived from it. The two
 * encoders build one row's runs from an indexed or an int pixel buffer. The drawing methods take a
 * trimmed source rectangle and a destination position and walk those runs, writing into a short
 * array with the given stride. Most modes pass one precomputed value to fillRuns, while addShaded
 * mixes each destination pixel with the tint.
 */
package app.ui;

import java.awt.image.IndexColorModel;

import app.util.ObjectList;
import app.util.PacketBuffer;

public final class RunLengthImage extends RleImage
{
    /**
     * The base data is read first, then one short for tint, so the stream must hold the tint right
     * after the base data.
     */
    public void read(PacketBuffer buffer)
    {
        super.read(buffer);
        tint = (short) buffer.readShort();
    }

    /**
     * Run-length encodes one row of palette indices; the colour model's transparent index becomes skip runs.
     */
    public void encodeIndexed(int rowIndex, byte[] indexBuffer, int rowOffset, IndexColorModel colorModel)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        byte transparent = (byte) colorModel.getTransparentPixel();
        ObjectList runs = new ObjectList(8);
        // Example: width 6 with [T,T,a,b,T,T] yields {0x2002, 0x1002}; the break drops the
        // trailing skip, and a fully transparent row gives an empty array.
        for (j = 0; j < width; )
        {
            if (indexBuffer[rowOffset + j] == transparent)
                i = 8192;
            else
                i = 4096;

            if (i == 8192)
            {
                for (k = j + 1; k < width && indexBuffer[rowOffset + k] == transparent; k++) ;
                if (k >= width)
                    break;
                // A run's length sits in the low 12 bits, so one run holds at most 4095 pixels.
                runs.add(new Short((short) ((k - j) | i)));
            }
            else
            {
                for (k = j + 1; k < width && indexBuffer[rowOffset + k] != transparent; k++) ;
                runs.add(new Short((short) ((k - j) | i)));
            }

            j = k;
        }

        // Unlike encodeRow, a fully transparent row still replaces tiles[rowIndex], here with an
        // empty array.
        tiles[rowIndex] = new short[runs.size()];
        for (int l = 0; l < runs.size(); l++)
            tiles[rowIndex][l] = ((Short) runs.get(l)).shortValue();

    }

    /**
     * Run-length encodes one row of int pixels, zero being transparent.
     */
    public void encodeRow(int rowIndex, int[] pixelBuffer, int rowOffset, int colorCount)
    {
        int i = 0;
        int j = 0;
        int k = 0;
        ObjectList runs = new ObjectList(8);
        for (j = 0; j < width; )
        {
            // Same scheme as encodeIndexed with 0 as the transparent value; any nonzero int,
            // including one with a zero alpha byte, counts as opaque.
            if (pixelBuffer[rowOffset + j] == 0)
                i = 8192;
            else
                i = 4096;

            if (i == 8192)
            {
                for (k = j + 1; k < width && pixelBuffer[rowOffset + k] == 0; k++) ;
                if (k >= width)
                    break;
                runs.add(new Short((short) ((k - j) | i)));
            }
            else
            {
                for (k = j + 1; k < width && pixelBuffer[rowOffset + k] != 0; k++) ;
                runs.add(new Short((short) ((k - j) | i)));
            }

            j = k;
        }

        // A fully transparent row leaves tiles[rowIndex] unchanged instead of storing an empty
        // array, so whatever was there before stays.
        if (runs.isEmpty())
            return;

        tiles[rowIndex] = new short[runs.size()];
        for (int l = 0; l < runs.size(); l++)
            tiles[rowIndex][l] = ((Short) runs.get(l)).shortValue();

    }

    /**
     * Writes tint unchanged into each opaque pixel.
     */
    public void blendRgb(short[] dest, int destStride, int x, int y, int left, int top, int right, int bottom)
    {
        fillRuns(dest, destStride, x, y, left, top, right, bottom, (short) tint);
    }

    public void compositeTinted(short[] dest, int destStride, int x, int y, int left, int top, int right, int bottom, int alpha)
    {
        // Raises each channel of tint by the alpha level, capped at 31; tint red 20 at level 5
        // becomes 25.
        fillRuns(dest, destStride, x, y, left, top, right, bottom,
                (short) (RenderCanvas.brightRed[tint][alpha] | RenderCanvas.brightGreen[tint][alpha] | RenderCanvas.brightBlue[tint][alpha]));
    }

    public void drawMapped(short[] dest, int destStride, int x, int y, int left, int top, int right, int bottom)
    {
        // Paints the gray version of tint.
        fillRuns(dest, destStride, x, y, left, top, right, bottom, RenderCanvas.grayPalette[tint]);
    }

    public void drawShaded(short[] dest, int destStride, int x, int y, int left, int top, int right, int bottom, int alpha)
    {
        // Scales tint to (31-alpha)/31 per channel, so level 0 keeps it and level 31 gives black.
        fillRuns(dest, destStride, x, y, left, top, right, bottom, RenderCanvas.shadeTable[tint][31 - alpha]);
    }

    /**
     * Each covered destination pixel becomes shadeTable[pixel][31-alpha] plus
     * shadeTable[tint][alpha], with alpha a 0..31 level; the run walk matches fillRuns.
     */
    public void addShaded(short[] dest, int destStride, int x, int y, int left, int top, int right, int bottom, int alpha)
    {
        short[][] shadetable = RenderCanvas.shadeTable;
        int invAlpha = 31 - alpha;
        short tintShade = shadetable[tint][alpha];
        int col = 0;
        int row = top;
        int endX = left + right;
        int endRow = top + bottom;
        int run = 0;
        for (; row < endRow; row++)
        {
            short[] runs = tiles[row];
            // pos is recomputed from y for each row, so x, y is where source column left lands.
            int pos = destStride * y + x;
            for (col = 0; col < endX && run < runs.length; )
            {
                int tag = runs[run] & 0xF000;
                int len = runs[run] & 0xFFF;
                switch (tag)
                {
                    case 8192:
                        if (col < left)
                        {
                            if (col + len > left)
                                pos += (col + len) - left;
                        }
                        else
                        {
                            pos += len;
                        }
                        col += len;
                        break;

                    case 4096:
                        if (col < left)
                        {
                            if (col + len > left)
                            {
                                int px = left;
                                int stop;
                                if ((stop = col + len) > endX)
                                    stop = endX;
                                for (; px < stop; px++)
                                {
                                    dest[pos] = (short) (shadetable[dest[pos]][invAlpha] + tintShade);
                                    pos++;
                                }

                            }
                        }
                        else if (col >= left && col < endX)
                        {
                            int px = col;
                            int stop;
                            if ((stop = col + len) > endX)
                                stop = endX;
                            for (; px < stop; px++)
                            {
                                dest[pos] = (short) (shadetable[dest[pos]][invAlpha] + tintShade);
                                pos++;
                            }

                        }
                        col += len;
                        break;

                    case 12288:
                        row += len;
                        y += len;
                        break;
                }
                run++;
            }

            run = 0;
            col = 0;
            y++;
        }

    }

    public void blendPerPixel(short[] dest, int destStride, int x, int y, int left, int top, int right, int bottom)
    {
    }

    public void drawMaskedRgb(short[] dest, int destStride, int x, int y, int left, int top, int right, int bottom, int alpha)
    {
    }

    public RunLengthImage()
    {
    }

    public RunLengthImage(int width, int height)
    {
        super(width, height);
    }

    public RunLengthImage(int width, int height, short tint)
    {
        super(width, height);
        // The tint is taken from the argument, and every row starts empty.
        this.tint = tint;
        for (int i = 0; i < tiles.length; i++)
            tiles[i] = new short[0];

    }

    // Each run holds a 4-bit tag (0x1000 opaque, 0x2000 skip, 0x3000 row skip) and a 12-bit length.
    private void fillRuns(short[] dest, int destStride, int x, int y, int left, int top, int right, int bottom, short value)
    {
        // right and bottom are the width and height of the source rectangle starting at left, top,
        // so endX and endRow are exclusive ends.
        int col = 0;
        int row = top;
        int endX = left + right;
        int endRow = top + bottom;
        int run = 0;
        for (; row < endRow; row++)
        {
            // Rows are indexed from top, so the caller's clip must keep top+bottom within
            // tiles.length.
            short[] runs = tiles[row];
            int pos = destStride * y + x;
            // col walks source columns from 0, while pos advances only for columns at or past
            // left, keeping pos aligned with col - left. The loop stops at endX or when the row's
            // runs run out, so pixels after the last run are left untouched.
            for (col = 0; col < endX && run < runs.length; )
            {
                int tag = runs[run] & 0xF000;
                int len = runs[run] & 0xFFF;
                switch (tag)
                {
                    // A row-skip run moves both the source row and the destination row on by len,
                    // and the for loop's row++ and y++ still follow.
                    case 12288:
                        row += len;
                        y += len;
                        break;

                    case 4096:
                        // Example: runs {0x2002, 0x1003}, left 3, right 2. The skip ends at column
                        // 2, before left, so pos stays put; the opaque run covering 2..4 then
                        // writes columns 3 and 4 into the first two destination pixels.
                        if (col < left)
                        {
                            if (col + len > left)
                            {
                                int px = left;
                                int stop;
                                if ((stop = col + len) > endX)
                                    stop = endX;
                                for (; px < stop; px++)
                                    dest[pos++] = value;

                            }
                        }
                        else if (col >= left && col < endX)
                        {
                            int px = col;
                            int stop;
                            if ((stop = col + len) > endX)
                                stop = endX;
                            for (; px < stop; px++)
                                dest[pos++] = value;

                        }
                        col += len;
                        break;

                    case 8192:
                        // A skip that straddles left advances pos only by its part at or after
                        // left.
                        if (col < left)
                        {
                            if (col + len > left)
                                pos += (col + len) - left;
                        }
                        else
                        {
                            pos += len;
                        }
                        col += len;
                        break;
                }
                run++;
            }

            // run and col restart for each row.
            run = 0;
            col = 0;
            y++;
        }

    }
}
