/*
 * Holds a string with its colour and shadow colour, caching a width of 6 pixels per ASCII
 * character and 12 per other character, plus a fixed height of 12. paint shades that box first
 * when shadow is nonzero, then draws the text.
 */
package app.ui;

public final class TextLabel
    implements Paintable
{

    /**
     * Example: two ASCII letters and one character above 127 measure 3*6 + 6 = 30.
     */
    public static final int measureText(String s)
    {
        int i = 0;
        char c = 0;
        int len = s.length();
        int width = len * 6;
        for (i = 0; i < len;)
            if ((c = s.charAt(i)) > 127)
            {
                width += 6;
                i++;
            } else
            {
                i++;
            }

        return width;
    }

    public TextLabel(String s, int col)
    {
        this(s, col, 0);
    }

    public TextLabel(String s, int col, int shd)
    {
        setText(s);
        color = col;
        shadow = shd;
    }

    public final void setColor(int col)
    {
        color = col;
    }

    public final void setText(String s)
    {
        text = s;
        textWidth = measureText(s);
        textHeight = 12;
    }

    /**
     * shadow is an ARGB value whose top byte sets the box's opacity, so a value with zero alpha
     * draws no box.
     */
    public final void paint(RenderCanvas buf, int x, int y, int w, int h)
    {
        if (shadow != 0)
            buf.shadeRect(x, y, textWidth, textHeight, shadow);
        buf.drawString(text, x, y, color);
    }

    public final int getHeight()
    {
        return textHeight;
    }

    public final int getWidth()
    {
        return textWidth;
    }

    public static final int charWidth(char c)
    {
        if (c > '\177')
            return 12;
        else
            return 6;
    }

    private String text;
    private int textWidth;
    private int textHeight;
    private int color;
    private int shadow;
}
