/*
 * Plays a short animation at the mouse position. show adds a node at the context's current mouse
 * coordinates. update advances one frame per call once more than 100 ms have passed, and
 * deactivates the node after eight frames. draw loads a shared sprite sheet on first use and draws
 * the current 56 by 34 frame centred on the click point.
 */
package game;

import app.sprite.SceneContext;
import app.sprite.SceneNode;

import app.ui.RenderCanvas;
import app.ui.ResourceLoader;
import app.ui.Sprite;

public final class GroundClickEffect extends SceneNode {
    public static final String ANYING_GROUND_CLICK_EFFECT = "ANYING_GROUND_CLICK_EFFECT";
    private static final int FRAME_WIDTH = 56;
    private static final int FRAME_HEIGHT = 34;
    private static final int FRAME_COUNT = 8;
    /**
     * Shared by all instances; if loading returns null it stays null and loading is tried again on
     * the next draw.
     */
    private static Sprite image;
    private int frame;
    private long lastFrameAt;

    private GroundClickEffect(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public static void show(SceneContext context) {
        if (context != null) {
            context.add(new GroundClickEffect(context.getMouseX(), context.getMouseY()));
        }
    }

    @Override
    public int getLayer() {
        return 3;
    }

    @Override
    public void update(long now) {
        // At most one frame advances per call, so a long gap between updates still moves only a
        // single frame.
        if (now - lastFrameAt > 100L) {
            lastFrameAt = now;
            frame += 1;
            // Once frame reaches 8 the node marks itself inactive; draw also refuses frames of 8
            // and above.
            active = frame < FRAME_COUNT;
        }
    }

    @Override
    public void draw(RenderCanvas canvas) {
        if (image == null) {
            image = ResourceLoader.DEFAULT.load("image/effect/mouse.img", false);
        }
        if (image == null || frame >= FRAME_COUNT) {
            return;
        }
        // The source x steps 56 pixels per frame, so frame 3 reads columns 168 to 223 of the
        // sheet.
        canvas.drawSpriteClipped(image, posX - FRAME_WIDTH / 2, posY - FRAME_HEIGHT / 2,
                frame * FRAME_WIDTH, 0, FRAME_WIDTH, FRAME_HEIGHT, 5, 0);
    }
}
