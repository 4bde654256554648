package app.sprite;

import app.control.AssetLoader;
import app.ui.RenderCanvas;
import app.ui.ResourceLoader;
import app.ui.Sprite;
import app.util.ObjectList;
import app.util.PacketBuffer;
import game.MagicTreasureClient;
import game.MapTileRange;

/**
 * The world of one map: the ground tiles and map decorations read from the .map data, the
 * depth-sorted scene nodes, the view origin that follows the hero, and the mouse position in map
 * pixels. Cells are 40 by 30 pixels.
 */
public final class SceneContext {


    private static final int CELL_WIDTH = 40;
    private static final int CELL_HEIGHT = 30;

    /**
     * Map images by id, shared by every world: ground tiles and decoration frames. Ids from 1143
     * on are loaded by block through MapTileRange; lower ids one by one.
     */
    public static final Sprite[] sprites = new Sprite[65535];

    /** Ids already asked for, so a missing image is not reloaded every frame. */
    private static final boolean[] requested = new boolean[65535];

    /**
     * Nodes added since the last update. add may run on the network thread, so nodes are linked
     * into the sorted list only by update, on the frame thread.
     */
    private final ObjectList effects = new ObjectList(64);

    /** Map decorations (one pass, drawn under everything else). */
    private final EntityList decorations = new EntityList(this, 0);

    /** Units, items, effects, arrows and numbers (two draw passes, layered updates). */
    private final EntityList nodes = new EntityList(this, 1);

    private int columns;
    private int rows;
    private int[] tiles;

    private int originX;
    private int originY;
    private int viewWidth = 640;
    private int viewHeight = 480;

    private int mouseX;
    private int mouseY;
    private SceneNode hoverNode;

    /** Names and hp bars are drawn for every unit, not only the hovered one. */
    public boolean showBars;

    /** Time of the current frame (ms). */
    public long now;

    /** Time passed since the previous frame (ms). */
    public long frameTime;

    private boolean started;

    public final void add(SceneNode node) {
        // The world is set at once, so the node can use it before update links it into the list.
        node.world = this;
        // Locked because add may run on the network thread while update empties the list.
        synchronized (this.effects) {
            this.effects.add(node);
        }
    }

    /**
     * Takes a node out of its world: it is marked inactive and its list unlinks it on the next
     * update.
     */
    public static void remove(SceneNode node) {
        if (node != null) {
            node.setActive(false);
        }
    }

    /**
     * Reads the .map data: columns and rows (u16 each), one u16 ground tile id per cell row by
     * row (0 = none), then a u16 count of decorations, each an image id (u16), a pixel position
     * (two i32) and a layer (u8).
     */
    public final void load(PacketBuffer in) {
        this.columns = in.readUnsignedShort();
        this.rows = in.readUnsignedShort();
        // Example: 100 columns by 80 rows give 8000 tile ids, indexed as y * columns + x.
        this.tiles = new int[this.columns * this.rows];
        for (int i = 0; i < this.tiles.length; ++i) {
            this.tiles[i] = in.readUnsignedShort();
        }
        int count = in.readUnsignedShort();
        for (int i = 0; i < count; ++i) {
            int id = in.readUnsignedShort();
            int x = in.readInt();
            int y = in.readInt();
            int layer = in.readUnsignedByte();
            // Each decoration's image is requested while the map is read, before any frame draws
            // it.
            loadImage(id);
            FrameSprite frame = new FrameSprite(id, x, y);
            frame.setLayer(layer);
            this.decorations.add(frame);
        }
    }

    public final void start(long time) {
        this.now = time;
        this.frameTime = 0L;
        this.started = true;
    }

    public final boolean isStarted() {
        return this.started;
    }

    /**
     * Runs one frame: links the nodes added since the last frame, updates every node, drops the
     * inactive ones and finds the node under the mouse.
     */
    public final void update(long time) {
        // When now is still 0 (no start and no earlier frame), frameTime is 0.
        this.frameTime = this.now > 0L ? time - this.now : 0L;
        this.now = time;
        synchronized (this.effects) {
            // Nodes are linked in the order they were added.
            for (int i = 0, n = this.effects.size(); i < n; ++i) {
                this.nodes.add((SceneNode) this.effects.get(i));
            }
            // Cleared inside the lock, so a node added from another thread between the copy and
            // the clear is not lost.
            this.effects.clear();
        }
        this.decorations.updateAndFindHovered(time);
        // Only the node list sets the hovered node; the result from the decorations is dropped.
        this.hoverNode = this.nodes.updateAndFindHovered(time);
    }

    /**
     * Draws the visible ground tiles, the decorations, the nodes, the magic treasures queued by
     * them and then their overlays (names, bars, numbers), shifted by the view origin.
     */
    public final void draw(RenderCanvas canvas, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        // Everything below draws in map pixels. The translate at the end undoes this one, so the
        // two calls must stay paired.
        canvas.translate(-this.originX, -this.originY);
        if (this.tiles != null) {
            // Example: with the origin at (90, 45) and a 640 by 480 view, columns 2 to 18 and rows
            // 1 to 17 are drawn, then clamped to the map.
            int firstX = Math.max(0, this.originX / CELL_WIDTH);
            int firstY = Math.max(0, this.originY / CELL_HEIGHT);
            int lastX = Math.min(this.columns - 1, (this.originX + width) / CELL_WIDTH);
            int lastY = Math.min(this.rows - 1, (this.originY + height) / CELL_HEIGHT);
            for (int y = firstY; y <= lastY; ++y) {
                for (int x = firstX; x <= lastX; ++x) {
                    int id = this.tiles[y * this.columns + x];
                    if (id > 0) {
                        Sprite tile = loadImage(id);
                        if (tile != null) {
                            canvas.drawSpriteAt(tile, x * CELL_WIDTH, y * CELL_HEIGHT);
                        }
                    }
                }
            }
        }
        this.decorations.draw(canvas);
        this.nodes.draw(canvas);
        // Treasures are drawn between the nodes and their overlays, so names, bars and numbers
        // stay on top.
        MagicTreasureClient.drawWorldOverlay(canvas);
        this.nodes.drawOverlay(canvas);
        canvas.translate(this.originX, this.originY);
    }

    /**
     * Returns the map image with this id, loading it on first use: ids of the dynamic ranges come
     * with their whole block, other ids alone.
     */
    private static Sprite loadImage(int id) {
        // The ids that can be stored run from 1 to 65534; anything else returns null without a
        // lookup.
        if (id <= 0 || id >= sprites.length) {
            return null;
        }
        // Each id is requested once. An image that fails to load stays null, and later calls do
        // not request it again.
        if (sprites[id] == null && !requested[id]) {
            requested[id] = true;
            // When MapTileRange covers the id, it fills the whole block; otherwise the single file
            // is loaded.
            if (!MapTileRange.load(id, sprites)) {
                sprites[id] = ResourceLoader.DEFAULT.get("image/map/" + id + ".img");
            }
        }
        return sprites[id];
    }

    /**
     * Puts the given map pixel in the middle of the view, kept inside the map when its size is
     * known.
     */
    public final void centerOn(int x, int y) {
        int ox = x - this.viewWidth / 2;
        int oy = y - this.viewHeight / 2;
        if (this.columns > 0) {
            // The right and bottom edges are clamped first and the 0 floor comes last, so a map
            // smaller than the view stays at the top-left corner.
            ox = Math.min(ox, this.columns * CELL_WIDTH - this.viewWidth);
            oy = Math.min(oy, this.rows * CELL_HEIGHT - this.viewHeight);
        }
        this.originX = Math.max(0, ox);
        this.originY = Math.max(0, oy);
    }

    /** Map pixel x at the left edge of the view. */
    public final int getOriginX() {
        return this.originX;
    }

    /** Map pixel y at the top edge of the view. */
    public final int getOriginY() {
        return this.originY;
    }

    public final int getColumns() {
        return this.columns;
    }

    public final int getRows() {
        return this.rows;
    }

    /** Sets the mouse from a point in the view. */
    public final void setMouse(int viewX, int viewY) {
        // Converts view pixels to map pixels by adding the current origin.
        this.mouseX = viewX + this.originX;
        this.mouseY = viewY + this.originY;
    }

    public final int getMouseX() {
        return this.mouseX;
    }

    public final int getMouseY() {
        return this.mouseY;
    }

    public final SceneNode getHoverNode() {
        return this.hoverNode;
    }

    public final int getCellWidth() {
        return CELL_WIDTH;
    }

    public final int getCellHeight() {
        return CELL_HEIGHT;
    }

    /** Pixel x of the centre of cell column x. */
    public final int cellToPixelX(int x) {
        // Example: column 3 gives pixel 140, and row 2 gives pixel 75 through cellToPixelY.
        return x * CELL_WIDTH + CELL_WIDTH / 2;
    }

    /** Pixel y of the centre of cell row y. */
    public final int cellToPixelY(int y) {
        return y * CELL_HEIGHT + CELL_HEIGHT / 2;
    }

    public final void loadMonsterSprite(int spriteId) {
        AssetLoader.load("monster:" + spriteId);
    }

    public final void loadHeroSprite(int heroClass, int gender, int appearance) {
        AssetLoader.load("hero:" + heroClass + gender + appearance);
    }

    /** Draws a name with a one-pixel dark outline so it reads on any ground. */
    public static void drawName(RenderCanvas canvas, String text, int x, int y, int color) {
        // The four dark copies go down first, so the coloured text is drawn on top of them.
        canvas.drawString(text, x - 1, y, 0xFF000000);
        canvas.drawString(text, x + 1, y, 0xFF000000);
        canvas.drawString(text, x, y - 1, 0xFF000000);
        canvas.drawString(text, x, y + 1, 0xFF000000);
        canvas.drawString(text, x, y, color);
    }
}
