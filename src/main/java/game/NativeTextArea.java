/*
 * Multi-line text entry widget: typed keys edit a buffer capped at maximum characters, focus
 * toggles the frame colour and caret, and paintTo wraps the text into 12-pixel columns and
 * 17-pixel lines inside the widget.
 */
package game;

import app.ui.RenderCanvas;
import app.ui.Widget;

import java.awt.AWTEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

public final class NativeTextArea
    extends Widget {

  private final StringBuffer value = new StringBuffer();
  private final int maximum;
  private boolean focused;

  public NativeTextArea(int maximum) {
    this.maximum = maximum;
    // These masks make AWT deliver focus and key events to the process methods below without
    // registered listeners.
    enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK);
    setFocusable(true);
    disableTicks(false);
  }

  public String text() {
    return value.toString();
  }

  public void text(String text) {
    value.setLength(0);
    if (text != null)
      value.append(text.substring(0, Math.min(maximum, text.length())));
    repaint();
  }

  @Override
  protected void processFocusEvent(FocusEvent event) {
    focused = event.getID() == FocusEvent.FOCUS_GAINED;
    repaint();
    super.processFocusEvent(event);
  }

  @Override
  protected void processKeyEvent(KeyEvent event) {
    if (event.getID() == KeyEvent.KEY_TYPED) {
      char c = event.getKeyChar();
      if (c == '\b') {
        if (value.length() > 0)
          value.setLength(value.length() - 1);
      } else if ((c == '\n' || c == '\r') && value.length() < maximum) {
        value.append('\n');
      } else if (c >= ' ' && c != 127 && value.length() < maximum) {
        value.append(c);
      }
      repaint();
    }
    super.processKeyEvent(event);
  }

  @Override
  public void paintTo(RenderCanvas canvas) {
    canvas.shadeRect(0, 0, getWidth(), getHeight(), 0x40000000);
    canvas.drawFrame(0, 0, getWidth(), getHeight(), focused ? -2301840 : -9944012);
    String text = value.toString();
    int line = 0;
    int column = 0;
    StringBuffer row = new StringBuffer();
    int columns = Math.max(8, (getWidth() - 12) / 12);
    for (int i = 0; i <= text.length(); i++) {
      // A newline placed past the end flushes the final row before the loop stops.
      char c = i == text.length() ? '\n' : text.charAt(i);
      if (c == '\n' || column >= columns) {
        canvas.drawString(row.toString(), 6, 17 + line * 17, -1);
        if (i == text.length())
          break;
        row.setLength(0);
        column = 0;
        line++;
        if (line * 17 + 17 > getHeight())
          break;
        // A wrapped character that is not a newline falls through and starts the new row.
        if (c == '\n')
          continue;
      }
      row.append(c);
      column++;
    }
    if (focused && line * 17 + 17 <= getHeight())
      canvas.drawString("|", 6 + column * 12, 17 + line * 17, -2301840);
    super.paintTo(canvas);
  }
}
