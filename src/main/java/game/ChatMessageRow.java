/*
 * Builds and paints one chat row: an avatar, a heading of channel tag plus hero name, and a framed
 * bubble holding the wrapped message, mirrored to the right side for the player's own messages.
 * The constructor does all layout once. It strips a speech prefix, lets ChatEquipmentLinkClient
 * split out equipment links, wraps the text while recording where each line starts in the body,
 * and sizes the bubble and the row. Painting and mouse hit-testing both walk the stored lines one
 * character at a time with the same measured widths, so a click maps back to a body index that
 * linkAt resolves against the link ranges.
 */
package game;

import app.equipment.Item;

import app.ui.Widget;
import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Paintable;

import java.awt.AWTEvent;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

public final class ChatMessageRow extends Widget {
    public static final String MARKER = "ANYING_CHAT_BUBBLE_PROFILE_LAYOUT_V1";
    public static final String SCALE_MARKER = "ANYING_CHAT_PROFILE_SCALE_TWO_THIRDS_V1";
    public static final String LINK_CLICK_MARKER = "ANYING_CHAT_EQUIPMENT_LINK_CLICK_V2";

    public static final int PROFILE_SIZE = 41;

    private static final int GAP = 5;
    private static final int NAME_Y = 2;
    private static final int BUBBLE_Y = NAME_Y + 16;
    private static final int LINE_HEIGHT = 14;

    private final Object root;
    private final String heroName;
    private final String heading;
    private final String body;
    private final String[] lines;
    /**
     * Index into body of the first character of each entry in lines; a newline that ended a line
     * belongs to neither line, so the ranges are not contiguous.
     */
    private final int[] lineStarts;
    private final ChatEquipmentLinkClient.Link[] links;
    private final boolean self;
    private final int nameColor;
    private final int textColor;
    private final int bubbleWidth;

    public ChatMessageRow(Object root, String channel, int time, String hero, int status,
            String message, int style, int width, boolean self) {
        this.root = root;
        this.heroName = hero;
        this.self = self;
        this.nameColor = displayNameColor(status);
        this.textColor = displayTextColor(style);
        String prefix = normalizeChannel(channel);
        this.heading = prefix.length() == 0 ? hero : prefix + " " + hero;

        // Worked example: width 300 gives maxBubble 300 - 41 - 5 - 8 = 246, and text wraps at 230
        // to leave 8 pixels of padding on each side; the floor of 48 keeps narrow rows from
        // getting a negative wrap width.
        int maxBubble = Math.max(48, width - PROFILE_SIZE - GAP - 8);
        ChatEquipmentLinkClient.Parsed parsed =
                ChatEquipmentLinkClient.parse(stripSpeechPrefix(message));
        this.body = parsed.text;
        this.links = parsed.links;
        // Wrapping uses a fixed per-character width estimate, while the bubble width below uses
        // measured text, so the two can differ slightly.
        Wrapped wrapped = wrapIndexed(body, maxBubble - 16);
        lines = wrapped.lines;
        lineStarts = wrapped.starts;
        int textWidth = 0;
        for(int i = 0; i < lines.length; i++) {
            textWidth = Math.max(textWidth, TextLabel.measureText(lines[i]));
        }
        // The bubble hugs the widest line plus padding, clamped between 32 and maxBubble.
        bubbleWidth = Math.min(maxBubble, Math.max(32, textWidth + 16));
        // One line gives 18 + 14 + 9 = 41, so the avatar floor of 43 wins; two lines give 55.
        setSize(width, Math.max(PROFILE_SIZE + 2, BUBBLE_Y + lines.length * LINE_HEIGHT + 9));
        enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    public void paintTo(RenderCanvas g) {
        int profileX = avatarX(getWidth(), self);
        PlayerProfileClient.drawChatAvatar(g, root, heroName, profileX, 0);

        int bubbleX = bubbleX(getWidth(), bubbleWidth, self);
        int headingWidth = TextLabel.measureText(heading);
        // For own messages the heading is right-aligned to the bubble's right edge, matching the
        // mirrored layout.
        int headingX = self ? bubbleX + bubbleWidth - headingWidth : bubbleX;
        // A black copy one pixel down and right is drawn first as a drop shadow under the coloured
        // heading.
        g.drawString(heading, headingX + 1, NAME_Y + 1, 0xff000000);
        g.drawString(heading, headingX, NAME_Y, nameColor);

        int bubbleHeight = lines.length * LINE_HEIGHT + 8;
        g.shadeRect(bubbleX, BUBBLE_Y, bubbleWidth, bubbleHeight,
                self ? 0xe0251a10 : 0xe0131713);
        g.drawFrame(bubbleX, BUBBLE_Y, bubbleWidth, bubbleHeight, 0xff6f6355);
        g.drawFrame(bubbleX + 2, BUBBLE_Y + 2, bubbleWidth - 4, bubbleHeight - 4, 0xff2b2712);

        for(int i = 0; i < lines.length; i++) {
            // Text starts 8 pixels in and 5 pixels down from the bubble origin; linkAt(int, int)
            // subtracts these same offsets.
            drawLine(g, lines[i], lineStarts[i], bubbleX + 8, BUBBLE_Y + 5 + i * LINE_HEIGHT);
        }
        super.paintTo(g);
    }

    public String heroName() {
        return heroName;
    }

    boolean hasAnimatedProfile() {
        return PlayerProfileClient.animatedChatFrameCount(
                PlayerProfileClient.chatFrameCount(root, heroName));
    }

    /**
     * Draws one character at a time so that each character inside a link can take its own colour;
     * start turns the position in the line into an index in body.
     */
    private void drawLine(RenderCanvas g, String line, int start, int x, int y) {
        int penX = x;
        for(int i = 0; i < line.length(); i++) {
            String character = String.valueOf(line.charAt(i));
            ChatEquipmentLinkClient.Link link = linkAt(start + i);
            // The colour depends on the character's offset inside the link, the link length (at
            // least 1, so zero is never passed) and the current time, so it can change between
            // repaints.
            int color = link == null ? textColor : QualityVisuals.colorAt(
                    link.quality, start + i - link.start,
                    Math.max(1, link.end - link.start), System.currentTimeMillis());
            g.drawString(character, penX, y, color);
            penX += TextLabel.measureText(character);
        }
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
        // A left press on a link requests that link's token at the click point and is consumed
        // without reaching the superclass.
        if(event.getID() == MouseEvent.MOUSE_PRESSED && event.getButton() == MouseEvent.BUTTON1) {
            ChatEquipmentLinkClient.Link link = linkAt(event.getX(), event.getY());
            if(link != null) {
                ChatEquipmentLinkClient.request(
                        root, this, link.token, event.getX(), event.getY());
                event.consume();
                return;
            }
        } else if(event.getID() == MouseEvent.MOUSE_EXITED) {
            // Leaving the row clears any tooltip, including one opened from a link.
            showTooltip((Rectangle) null, (Paintable) null, 0, 0);
        }
        super.processMouseEvent(event);
    }

    /**
     * Loads the shared item tooltip reflectively, sets the item with three false flags and two
     * zeros, and shows it at the given point; any failure, such as a missing class or an item of
     * the wrong type, is printed and no tooltip appears.
     */
    public void showLinkedItem(Object item, int mouseX, int mouseY) {
        try {
            Class<?> tooltipClass = Class.forName("app.ui.panel.ItemTooltip");
            Object tooltip = tooltipClass.getMethod("shared").invoke(null);
            tooltipClass.getMethod("setItem",
                    new Class<?>[] { Item.class, Boolean.TYPE, Boolean.TYPE,
                            Integer.TYPE, Integer.TYPE, Boolean.TYPE })
                    .invoke(tooltip, new Object[] { item, Boolean.FALSE,
                            Boolean.FALSE, new Integer(0), new Integer(0),
                            Boolean.FALSE });
            showTooltip((Rectangle) null, (Paintable) tooltip, mouseX, mouseY);
        } catch(Throwable error) {
            error.printStackTrace();
        }
    }

    private ChatEquipmentLinkClient.Link linkAt(int x, int y) {
        // The y check is needed because integer division truncates toward zero: y = 22 gives (22 -
        // 23) / 14 = 0, which would otherwise hit the first line.
        int row = (y - (BUBBLE_Y + 5)) / LINE_HEIGHT;
        if(y < BUBBLE_Y + 5 || row < 0 || row >= lines.length) {
            return null;
        }
        int bubbleX = bubbleX(getWidth(), bubbleWidth, self);
        int column = x - (bubbleX + 8);
        if(column < 0) {
            return null;
        }
        int cursor = 0;
        // Uses the same per-character widths as drawLine so the hit area matches the painted text;
        // a click past the line's end returns null.
        for(int i = 0; i < lines[row].length(); i++) {
            int width = TextLabel.measureText(String.valueOf(lines[row].charAt(i)));
            if(column >= cursor && column < cursor + width) {
                return linkAt(lineStarts[row] + i);
            }
            cursor += width;
        }
        return null;
    }

    /**
     * The first link whose range holds the index wins when ranges overlap.
     */
    private ChatEquipmentLinkClient.Link linkAt(int index) {
        for(int i = 0; i < links.length; i++) {
            if(links[i].contains(index)) {
                return links[i];
            }
        }
        return null;
    }

    public static int avatarX(int rowWidth, boolean self) {
        return self ? rowWidth - PROFILE_SIZE : 0;
    }

    public static int bubbleX(int rowWidth, int bubbleWidth, boolean self) {
        return self ? rowWidth - PROFILE_SIZE - GAP - bubbleWidth : PROFILE_SIZE + GAP;
    }

    public static int displayNameColor(int status) {
        return status == 0 ? 0x00ffffff : 0xffffd461;
    }

    public static int displayTextColor(int style) {
        return 0xffffffff;
    }

    /**
     * Null becomes empty; otherwise one leading speech prefix is removed, three characters for the
     * longer forms and two for the shorter, each in two variants differing in the last character.
     */
    public static String stripSpeechPrefix(String message) {
        if(message == null) {
            return "";
        }
        if(message.startsWith("\u4f60\u8bf4\uff1a") || message.startsWith("\u4f60\u8bf4:")) {
            return message.substring(3);
        }
        if(message.startsWith("\u8bf4\uff1a") || message.startsWith("\u8bf4:")) {
            return message.substring(2);
        }
        return message;
    }

    public static String normalizeChannel(String channel) {
        if(channel == null || channel.length() == 0) {
            return "";
        }
        // A specific filler character becomes a space before trimming; a channel that is blank
        // after that yields no tag, so the heading is just the hero name.
        String value = channel.replace('\u3013', ' ').trim();
        return value.length() == 0 ? "" : "[" + value + "]";
    }

    public static String[] wrap(String text, int maxWidth) {
        return wrapIndexed(text, maxWidth).lines;
    }

    private static Wrapped wrapIndexed(String text, int maxWidth) {
        // Empty or null text still yields one empty line at index 0, so lines is never empty.
        if(text == null || text.length() == 0) {
            return new Wrapped(new String[] { "" }, new int[] { 0 });
        }
        ArrayList<String> lines = new ArrayList<String>();
        ArrayList<Integer> starts = new ArrayList<Integer>();
        StringBuffer current = new StringBuffer();
        int width = 0;
        int currentStart = 0;
        for(int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The newline is dropped and the next line starts after it: "ab\ncd" gives lines "ab"
            // and "cd" with starts 0 and 3.
            if(c == '\n') {
                lines.add(current.toString());
                starts.add(new Integer(currentStart));
                current.setLength(0);
                width = 0;
                currentStart = i + 1;
                continue;
            }
            // At a wrap width of 230 this fits 38 characters up to 127 or 19 above it per line.
            int charWidth = c > 127 ? 12 : 6;
            // Breaking only when the line already holds something puts a single over-wide
            // character on its own line instead of producing an empty one.
            if(current.length() > 0 && width + charWidth > maxWidth) {
                lines.add(current.toString());
                starts.add(new Integer(currentStart));
                current.setLength(0);
                width = 0;
                currentStart = i;
            }
            current.append(c);
            width += charWidth;
        }
        // The last line is always added, so a trailing newline yields a trailing empty line.
        lines.add(current.toString());
        starts.add(new Integer(currentStart));
        String[] result = (String[]) lines.toArray(new String[lines.size()]);
        int[] indexes = new int[starts.size()];
        for(int i = 0; i < indexes.length; i++) {
            indexes[i] = ((Integer) starts.get(i)).intValue();
        }
        return new Wrapped(result, indexes);
    }

    private static final class Wrapped {
        final String[] lines;
        final int[] starts;

        Wrapped(String[] lines, int[] starts) {
            this.lines = lines;
            this.starts = starts;
        }
    }
}
