package app.ui;

import java.util.ArrayList;

/**
 * Text wrapped to a fixed width. The first line starts after an indent (room for a name label in
 * front of it); the other lines start at 0. Widths follow TextLabel's 6/12 px rule.
 */
public final class TextBlock implements Paintable {

    private static final int LINE_HEIGHT = 14;

    private final String[] lines;
    private final int width;
    private final int color;
    private final int indent;

    public TextBlock(String text, int width, int color, int indent) {
        this.width = width;
        this.color = color;
        this.indent = indent;
        ArrayList wrapped = new ArrayList();
        int start = 0;
        int x = indent;
        for (int i = 0; i < text.length(); ++i) {
            int advance = TextLabel.charWidth(text.charAt(i));
            // A line breaks before the character that would pass the width, but only once it holds
            // at least one character. A character wider than the whole width therefore gets a line
            // of its own, not an empty line.
            if (x + advance > width && i > start) {
                wrapped.add(text.substring(start, i));
                start = i;
                // Later lines start at 0, not at the indent.
                x = 0;
            }
            x += advance;
        }
        // The rest always becomes the last line, so empty text still gives one empty line and a
        // height of 14.
        wrapped.add(text.substring(start));
        this.lines = (String[]) wrapped.toArray(new String[wrapped.size()]);
    }

    public final void paint(RenderCanvas canvas, int x, int y, int w, int h) {
        for (int i = 0; i < this.lines.length; ++i) {
            canvas.drawString(this.lines[i], x + (i == 0 ? this.indent : 0), y + i * LINE_HEIGHT, this.color);
        }
    }

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.lines.length * LINE_HEIGHT;
    }
}
