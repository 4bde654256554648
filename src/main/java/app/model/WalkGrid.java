package app.model;

import app.util.PacketBuffer;

/**
 * The walkable cells of a map, read from its .blk data and indexed [y][x]. A cell value of 0 is
 * blocked, anything else (127) is free; cells outside the map are blocked. An empty grid (no .blk
 * data) blocks every cell.
 */
public final class WalkGrid {

    /**
     * Starts empty, so every cell counts as blocked until load runs.
     */
    private byte[][] cells = new byte[0][0];

    /**
     * Reads the .blk data: the width and height in cells (u16 each), then one byte per cell, row
     * by row.
     */
    public final void load(PacketBuffer in) {
        int width = in.readUnsignedShort();
        int height = in.readUnsignedShort();
        // The new grid replaces the old one only once it has been fully read.
        byte[][] read = new byte[height][width];
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                read[y][x] = (byte) in.readByte();
            }
        }
        this.cells = read;
    }

    public final int getWidth() {
        // The width comes from the first row; every row that load builds has the same width.
        return this.cells.length == 0 ? 0 : this.cells[0].length;
    }

    public final int getHeight() {
        return this.cells.length;
    }

    public final boolean isWalkable(int x, int y) {
        // Bounds are checked first, so any cell outside the map is blocked and never throws.
        return y >= 0 && y < this.cells.length && x >= 0 && x < this.cells[y].length && this.cells[y][x] != 0;
    }

    public final void setCell(int x, int y, int value) {
        // Writes outside the map are ignored.
        if (y >= 0 && y < this.cells.length && x >= 0 && x < this.cells[y].length) {
            this.cells[y][x] = (byte) value;
        }
    }
}
