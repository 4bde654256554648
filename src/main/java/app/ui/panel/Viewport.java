package app.ui.panel;

import app.control.GameController;
import app.control.SceneController;
import app.model.Actor;
import app.sprite.ActorSprite;
import app.sprite.SceneContext;
import app.sprite.SceneNode;
import app.ui.RenderCanvas;
import app.ui.Renderable;
import app.ui.Sprite;
import app.ui.TextLabel;
import app.ui.TooltipSource;
import app.ui.Widget;
import game.CombatVitals;
import game.RiftProgressClient;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

/**
 * The map view: draws the world around the hero, the panel of the current target (top centre) and
 * the minimap (top right), keeps the world's mouse position, and hands presses and releases to the
 * scene. A bag item dragged onto it asks to be dropped on the ground.
 */
public final class Viewport extends Widget implements Renderable {


    private static final int TARGET_PANEL_WIDTH = 160;
    private static final int TARGET_PANEL_HEIGHT = 34;
    private static final int MINIMAP_MARGIN = 4;

    private final GameController host;
    private SceneContext world;
    private Sprite miniMap;

    public Viewport(GameController host) {
        this.host = host;
        this.enableEvents(AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    }

    /** A bag item asks before it is dropped on the ground; other drags end as dropped nowhere. */
    public final void acceptDrop(TooltipSource source, int x, int y) {
        // Neither end of the drag is called here; the confirmation with command yesDrop decides
        // it.
        if (source == this.host.getContext().getInventory()) {
            this.host.getContext().getInventory().confirm("确定要丢弃", "yesDrop");
        } else {
            source.onDragDiscarded();
        }
    }

    public final void setWorld(SceneContext world) {
        this.world = world;
    }

    public final void setMiniMap(Sprite miniMap) {
        this.miniMap = miniMap;
    }

    public final void showMenu(String[] labels, String[] keys, ActionListener listener, int x, int y) {
        this.showPopupMenu(labels, keys, listener, x, y);
    }

    private int targetPanelX() {
        return (this.getWidth() - TARGET_PANEL_WIDTH) / 2;
    }

    /** The target panel's box at the top centre of the view. */
    public final boolean isOverTargetPanel(int x, int y) {
        int left = targetPanelX();
        return x >= left && x < left + TARGET_PANEL_WIDTH && y >= 0 && y < TARGET_PANEL_HEIGHT;
    }

    private int miniMapX() {
        // Callers check that a minimap is set first.
        return this.getWidth() - this.miniMap.getWidth() - MINIMAP_MARGIN;
    }

    public final boolean isOverMiniMap(int x, int y) {
        if (this.miniMap == null) {
            return false;
        }
        int left = miniMapX();
        return x >= left && x < left + this.miniMap.getWidth() && y >= MINIMAP_MARGIN
                && y < MINIMAP_MARGIN + this.miniMap.getHeight();
    }

    /** The map cell shown at a point of the minimap, which covers the whole map. */
    public final Point miniMapToCell(int x, int y) {
        SceneContext w = this.world;
        if (this.miniMap == null || w == null) {
            return new Point(0, 0);
        }
        // Scales a minimap offset to map cells: on a 100 px minimap of a 200-column map, offset 25
        // is column 50. The result is not clamped, so a point off the minimap gives a cell off the
        // map. max(1, ...) keeps an empty sprite from dividing by zero.
        int cx = (x - miniMapX()) * w.getColumns() / Math.max(1, this.miniMap.getWidth());
        int cy = (y - MINIMAP_MARGIN) * w.getRows() / Math.max(1, this.miniMap.getHeight());
        return new Point(cx, cy);
    }

    @Override
    protected final void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        SceneContext w = this.world;
        SceneController scene = this.host.getScene();
        if (w != null) {
            // Every mouse event updates the world's mouse position; only presses and releases
            // reach the scene.
            w.setMouse(e.getX(), e.getY());
            if (scene != null && (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED)) {
                scene.onMouse(e);
            }
            // A press on the map takes the keys back from the chat input, for the shortcut keys.
            if (e.getID() == MouseEvent.MOUSE_PRESSED) {
                // Focus is taken only while a world is set.
                this.requestFocus();
            }
        }
    }

    @Override
    protected final void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        SceneContext w = this.world;
        if (w != null) {
            w.setMouse(e.getX(), e.getY());
        }
    }

    /** Keys 1 to 9 and 0 use the shortcut bar's numbered slots, as the slots are labelled. */
    @Override
    protected final void processKeyEvent(KeyEvent e) {
        super.processKeyEvent(e);
        char key = e.getKeyChar();
        if (e.getID() == KeyEvent.KEY_PRESSED && key >= '0' && key <= '9') {
            this.host.getContext().getShortcutBar().useKey(key);
        }
    }

    /** Runs one frame of the world, under the game's lock like the messages that change it. */
    @Override
    public final void tick(long now) {
        super.tick(now);
        SceneContext w = this.world;
        if (w != null && w.isStarted()) {
            // Same lock as the draw in paintTo, so update and draw never run at once.
            synchronized (this.host) {
                w.update(now);
            }
        }
        // Repaints every tick, with or without a world.
        this.repaint();
    }

    @Override
    public final void paintTo(RenderCanvas canvas) {
        // Clears to black. With no started world, only the rift progress and the child widgets
        // draw on it.
        canvas.shadeRect(0, 0, this.getWidth(), this.getHeight(), 0xFF000000);
        SceneContext w = this.world;
        if (w != null && w.isStarted()) {
            synchronized (this.host) {
                w.draw(canvas, this.getWidth(), this.getHeight());
            }
            drawTargetPanel(canvas);
            drawMiniMap(canvas, w);
        }
        RiftProgressClient.draw(canvas);
        super.paintTo(canvas);
    }

    private void drawTargetPanel(RenderCanvas canvas) {
        SceneController scene = this.host.getScene();
        SceneNode target = scene == null ? null : scene.getTarget();
        if (!(target instanceof ActorSprite)) {
            return;
        }
        Actor info = ((ActorSprite) target).getInfo();
        int x = targetPanelX();
        canvas.shadeRect(x, 0, TARGET_PANEL_WIDTH, TARGET_PANEL_HEIGHT, -1627389952);
        canvas.drawFrame(x, 0, TARGET_PANEL_WIDTH, TARGET_PANEL_HEIGHT, -2565049);
        String name = info.name == null ? "" : info.name;
        canvas.drawString(name, x + (TARGET_PANEL_WIDTH - TextLabel.measureText(name)) / 2, 4, -1);
        // The bar is 140 px: a percent of 50 fills 70 px red and leaves 70 px black.
        int w = CombatVitals.percent(info.hp, info.maxHp) * (TARGET_PANEL_WIDTH - 20) / 100;
        canvas.shadeRect(x + 10, 22, w, 4, -65536);
        canvas.shadeRect(x + 10 + w, 22, TARGET_PANEL_WIDTH - 20 - w, 4, -16777216);
    }

    private void drawMiniMap(RenderCanvas canvas, SceneContext w) {
        if (this.miniMap == null) {
            return;
        }
        int x = miniMapX();
        canvas.drawSpriteAt(this.miniMap, x, MINIMAP_MARGIN);
        canvas.drawFrame(x - 1, MINIMAP_MARGIN - 1, this.miniMap.getWidth() + 2, this.miniMap.getHeight() + 2, -2565049);
        SceneController scene = this.host.getScene();
        // Guards the division by the map's columns and rows.
        if (scene != null && scene.getHero() != null && w.getColumns() > 0 && w.getRows() > 0) {
            SceneNode hero = scene.getHero();
            // Hero pixel to cell to minimap pixel: with 32 px cells, x 640 is column 20, which on
            // a 100 px minimap of 200 columns is 10 px in.
            int hx = x + hero.getPixelX() / w.getCellWidth() * this.miniMap.getWidth() / w.getColumns();
            int hy = MINIMAP_MARGIN + hero.getPixelY() / w.getCellHeight() * this.miniMap.getHeight() / w.getRows();
            // A 3 by 3 marker centred on that point.
            canvas.shadeRect(hx - 1, hy - 1, 3, 3, -65536);
        }
    }
}
