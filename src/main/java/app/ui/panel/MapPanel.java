/*
 * Draws a scene's small map with coloured markers. NPC and resource markers pile up through the
 * add calls until clear(); the player's cell is replaced on each update, and every change
 * repaints. Painting goes image, resources, NPCs, player, then child widgets. A cell (x, y) maps
 * to pixel (4 + 2x, TOP + 2y).
 */
package app.ui.panel;

import app.model.Actor2;
import app.model.FlaggedStep;
import app.model.Step;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.util.ObjectList;

/**
 * The map window: the small map image of the scene with the NPCs, the gatherable resources and the
 * player marked on it. One cell is two pixels of the image.
 */
public final class MapPanel extends BasePanel {

    /**
     * Vertical offset of the map image inside the window; the markers use the same offset so they
     * line up with the image.
     */
    private static final int TOP = 30;

    private Sprite image;
    private final ObjectList npcs = new ObjectList();
    private final ObjectList resources = new ObjectList();
    private int playerX;
    private int playerY;

    MapPanel() {
        this.setSize(300, 260);
        this.setMovable(true);
        // Inserted at index 0 so getChild(0) on the next line finds it.
        this.add(new CloseButton(), 0);
        this.getChild(0).setBounds(this.getWidth() - 20, 6, 15, 15);
        this.setVisible(false);
    }

    public final void setImage(Sprite image) {
        this.image = image;
        this.repaint();
    }

    /** Forgets the map and its markers (the scene is left). */
    public final void clear() {
        this.image = null;
        this.npcs.clear();
        this.resources.clear();
        this.repaint();
    }

    public final void addNpcMarker(FlaggedStep npc) {
        this.npcs.add(npc);
        this.repaint();
    }

    public final void addResourceMarker(Actor2 resource) {
        this.resources.add(resource);
        this.repaint();
    }

    public final void setPlayerCell(int cellX, int cellY) {
        this.playerX = cellX;
        this.playerY = cellY;
        this.repaint();
    }

    private static void mark(RenderCanvas canvas, Step step, int color) {
        // A 3x3 square centred on the cell's pixel: cell (10, 5) covers x 23 to 25 and y 39 to 41.
        canvas.shadeRect(4 + step.cellX * 2 - 1, TOP + step.cellY * 2 - 1, 3, 3, color);
    }

    public final void paintTo(RenderCanvas canvas) {
        GameContext.drawWindow(canvas, "地图", this.getWidth(), this.getHeight());
        if (this.image != null) {
            canvas.drawSpriteAt(this.image, 4, TOP);
        }
        for (int i = 0, n = this.resources.size(); i < n; ++i) {
            mark(canvas, (Step) this.resources.get(i), 0xFF40C040);
        }
        // Drawn after the resources, so an NPC covers a resource on the same cell.
        for (int i = 0, n = this.npcs.size(); i < n; ++i) {
            mark(canvas, (Step) this.npcs.get(i), 0xFFFFFF00);
        }
        // A 5x5 square centred the same way, drawn last of the markers so it stays on top.
        canvas.shadeRect(4 + this.playerX * 2 - 2, TOP + this.playerY * 2 - 2, 5, 5, 0xFFFF2020);
        super.paintTo(canvas);
    }
}
