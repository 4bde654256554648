/*
 * Draws a 15-by-15 close glyph from the shared UI atlas in one of three looks and hides its parent
 * container when a press is released inside its own bounds. Mouse events set the hovered and
 * pressed flags and repaint, and painting reads them back, with pressed taking priority over
 * hovered.
 */
package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.Widget;

import java.awt.AWTEvent;
import java.awt.event.MouseEvent;

/**
 * Small close button that hides its parent when clicked.
 */
final class CloseButton extends Widget {
    private boolean hovered;
    private boolean pressed;

    public CloseButton() {
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    protected final void processMouseEvent(MouseEvent me) {
        switch(me.getID()) {
            case MouseEvent.MOUSE_PRESSED: {
                pressed = true;
                repaint();
                break;
            }
            case MouseEvent.MOUSE_RELEASED: {
                pressed = false;
                repaint();

                // Release coordinates are relative to this component, so dragging off the button
                // before releasing cancels the close while still clearing the pressed look.
                if(contains(me.getX(), me.getY())) {
                    getParent().setVisible(false);
                }
                break;
            }
            case MouseEvent.MOUSE_ENTERED: {
                hovered = true;
                repaint();
                break;
            }
            case MouseEvent.MOUSE_EXITED: {
                hovered = false;
                repaint();
                break;
            }
        }
    }

    @Override
    public final void paintTo(RenderCanvas imageproducer) {
        if(pressed) {
            imageproducer.drawSpriteRegion(GameContext.uiAtlas, 0, 0, 0x10e, 98, 15, 15);
        } else if(hovered) {
            imageproducer.drawSpriteRegion(GameContext.uiAtlas, 0, 0, 0xff, 98, 15, 15);
        } else {
            imageproducer.drawSpriteRegion(GameContext.uiAtlas, 0, 0, 240, 98, 15, 15);
        }
    }
}
