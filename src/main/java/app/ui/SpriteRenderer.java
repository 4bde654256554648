/*
 * Wraps one sprite as a Drawable that paints it through RenderCanvas.drawSpriteAt.
 */
package app.ui;

public final class SpriteRenderer
    implements Drawable
{

    public SpriteRenderer(Sprite spr)
    {
        sprite = spr;
    }

    public final void paint(RenderCanvas buf, int x, int y)
    {
        buf.drawSpriteAt(sprite, 0, 0);
    }

    private Sprite sprite;
}
