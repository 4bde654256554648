package app.ui.panel;

import app.control.GameController;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.TextInput;
import app.ui.TextLabel;
import app.ui.Widget;
import game.ChatMessageClient;
import game.PetGmChat;
import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * A chat window. The one the UI shows (getChatPanel) has the channel tabs, the input line and the
 * channel manager; each channel (system, whisper, region, world, team, guild) is a ChatPanel of its
 * own that keeps its rows in a message list, the newest at the bottom. The tab chosen is the channel
 * shown and the one the input line sends to.
 */
public final class ChatPanel extends BasePanel implements ActionListener {

    private static final int WIDTH = 320;
    private static final int TAB_HEIGHT = 18;
    private static final int CHANNEL_HEIGHT = 140;
    private static final int INPUT_HEIGHT = 20;
    /** Rows are trimmed, oldest first, once the list holds more than this many pixels. */
    private static final int MAX_CONTENT_HEIGHT = 256;
    /** The tab labels, in the order of ChannelManager.NAMES. */
    private static final String[] TAB_LABELS = {"系统", "密语", "区域", "世界", "队伍", "公会"};

    public final GameController root;
    /** The channel name, or null for the chat window itself. */
    public final String name;
    /** The input line (chat window only). */
    public TextInput input;
    /** The rows of a channel (ChatRow lines and ChatMessageClient's bubble rows). */
    final MessageList messages;

    private ChannelManager channels;
    private String whisperTarget;
    /** Set when a row arrives while another tab is shown; the tab is drawn lit until chosen. */
    private boolean unread;

    /** The chat window: the tabs on top, the shown channel below them and the input line at the bottom. */
    public ChatPanel(GameController root) {
        this(root, null);
        // The window's bottom edge sits 60 px above y 780: y = 780 - 60 - 18 - 140 - 20 = 542,
        // height 178.
        this.setBounds(4, 780 - 60 - TAB_HEIGHT - CHANNEL_HEIGHT - INPUT_HEIGHT, WIDTH, TAB_HEIGHT + CHANNEL_HEIGHT + INPUT_HEIGHT);
        this.channels = new ChannelManager(root);
        for (int i = 0; i < ChannelManager.NAMES.length; ++i) {
            ChatPanel channel = this.channels.getChannel(ChannelManager.NAMES[i]);
            channel.setLocation(0, TAB_HEIGHT);
            // Only the first channel (system) starts visible. All six share the same place under
            // the tabs.
            channel.setVisible(channel == this.channels.getShown());
            this.add(channel);
        }
        this.input = new TextInput();
        this.input.setBounds(0, TAB_HEIGHT + CHANNEL_HEIGHT, WIDTH, INPUT_HEIGHT);
        this.input.setMaxLength(92);
        this.input.setTextColor(0xFFFFFFFF);
        this.input.setCaretColor(0xFFFFFFFF);
        this.input.setActionCommand("sendChat");
        this.input.addActionListener(this);
        this.add(this.input, 0);
    }

    ChatPanel(GameController root, String name) {
        this.root = root;
        this.name = name;
        this.setSize(WIDTH, CHANNEL_HEIGHT);
        this.messages = new MessageList();
        this.messages.setBounds(0, 0, WIDTH, CHANNEL_HEIGHT);
        this.add(this.messages);
        // Both the window and its channels take wheel events, but only channels scroll (see
        // processMouseWheelEvent).
        this.enableEvents(AWTEvent.MOUSE_WHEEL_EVENT_MASK);
    }

    public final ChannelManager getChannels() {
        return this.channels;
    }

    /** Shows the channel and makes it the one the input line sends to. */
    public final void showChannel(String channel) {
        ChatPanel shown = this.channels.show(channel);
        for (int i = 0; i < ChannelManager.NAMES.length; ++i) {
            ChatPanel each = this.channels.getChannel(ChannelManager.NAMES[i]);
            each.setVisible(each == shown);
        }
        // Choosing a tab clears its unread mark.
        shown.unread = false;
        this.repaint();
    }

    /** Puts the row at the bottom of the channel; the oldest rows go once the list is too tall. */
    private void addRow(Widget row) {
        // Trims at most one row per row added, and only once the list is already over 256 px. The
        // height can therefore stay above the limit by about one row.
        if (this.messages.contentHeight() > MAX_CONTENT_HEIGHT) {
            this.messages.trimOldRows();
        }
        // Each row gets a 4 px left margin, 4 px above it and 4 px below it.
        this.messages.addRow(row, 4, 4, 4);
        // A hidden channel marks itself unread and repaints the window so that its tab lights up.
        if (!this.isVisible()) {
            this.unread = true;
            if (this.getParent() != null) {
                this.getParent().repaint();
            }
        }
        this.repaint();
    }

    public final void addText(String text) {
        this.addText(text, -1);
    }

    /** A line of text; the player's own "你说：" lines become his speech bubble. */
    public final void addText(String text, int color) {
        if (ChatMessageClient.addLocalSelfEcho(this, text)) {
            // A bubble row does not pass through addRow, so the unread mark is set here.
            this.unread |= !this.isVisible();
            return;
        }
        ChatRow row = new ChatRow(this.rowWidth());
        row.addText(text, color);
        this.addRow(row);
    }

    /** A white line. */
    public final void addLine(String text) {
        this.addText(text, -1);
    }

    /** A line with a coloured prefix such as "【公告】". */
    public final void addMessage(String prefix, int prefixColor, String text, int textColor) {
        // A textColor of -1 colours the whole line with prefixColor. Otherwise the prefix also
        // takes textColor, as it is joined into one string.
        this.addText(prefix + text, textColor == -1 ? prefixColor : textColor);
    }

    public final void addSpeech(String sender, int senderColor, String text) {
        this.addSpeech(sender, senderColor, text, -1);
    }

    /**
     * A player's line: a speech bubble with his avatar (ChatMessageClient), or, when that cannot be
     * made, the sender's name label and then the text.
     */
    public final void addSpeech(String sender, int senderColor, String text, int textColor) {
        // senderColor and textColor only reach the row made when no bubble is added.
        if (ChatMessageClient.add(this, sender, 0, text, 0)) {
            this.unread |= !this.isVisible();
            return;
        }
        ChatRow row = new ChatRow(this.rowWidth());
        row.addMessage(this.root, sender, senderColor, text, textColor);
        this.addRow(row);
    }

    /** Two named parts in one line, e.g. "A 狠心地把 B 杀死了". */
    public final void addSpeech(String first, int firstColor, String middle, String second, int secondColor,
            String text, int textColor) {
        ChatRow row = new ChatRow(this.rowWidth());
        row.addNamedMessage(this.root, first + middle, firstColor, second, secondColor, text, textColor);
        this.addRow(row);
    }

    private int rowWidth() {
        // Leaves 4 px at each side, matching the left margin of 4 in addRow.
        return this.getWidth() - 8;
    }

    /** Starts a whisper to the player: the whisper tab is chosen and the lines sent go to him. */
    public final void startWhisper(String player) {
        this.whisperTarget = player;
        // Only the chat window has an input line. On a channel this just stores the target.
        if (this.input != null) {
            this.showChannel("whisper");
            this.input.setText("");
            this.input.requestFocus();
        }
    }

    public final void actionPerformed(ActionEvent event) {
        // PetGmChat may take the event first, and then the input line is left as it is.
        if (PetGmChat.handle(this, event)) {
            return;
        }
        String text = this.input.getText().trim();
        if (text.length() == 0) {
            return;
        }
        // The shown channel's name picks where the line goes. The system tab sends as region chat.
        String channel = this.channels.getShown().name;
        if ("whisper".equals(channel)) {
            // Without a chosen target, the text stays in the input line so it can be sent again.
            if (this.whisperTarget == null) {
                this.channels.getChannel("whisper").addText("请先点击玩家的名字，选择密语对象", 0xFFFFFF00);
                return;
            }
            this.root.getServer().sendWhisper(this.whisperTarget, text);
            // Own lines are echoed here for whisper, world, team and guild. Region chat relies on
            // the server's answer.
            this.channels.getChannel("whisper").addText("你对" + this.whisperTarget + "说：" + text);
        } else if ("world".equals(channel)) {
            this.root.getServer().sendWorldChat(text);
            this.channels.getChannel(channel).addText("你说：" + text);
        } else if ("team".equals(channel)) {
            this.root.getServer().sendTeamChat(text);
            this.channels.getChannel(channel).addText("你说：" + text);
        } else if ("guild".equals(channel)) {
            this.root.getServer().sendGuildChat(text);
            this.channels.getChannel(channel).addText("你说：" + text);
        } else {
            // Region (and the system tab): the server answers with the speech bubble over the
            // player (message 271), which also writes the line into the region channel.
            this.root.getServer().sendRegionChat(text);
        }
        this.input.setText("");
    }

    protected final void processMouseEvent(MouseEvent event) {
        if (this.input != null && event.getID() == MouseEvent.MOUSE_PRESSED && event.getY() < TAB_HEIGHT) {
            // The tabs are equal slices of the width: with 320 px and 6 tabs, x 0 to 53 is tab 0
            // and x 54 to 106 is tab 1.
            int tab = event.getX() * ChannelManager.NAMES.length / this.getWidth();
            if (tab >= 0 && tab < ChannelManager.NAMES.length) {
                this.showChannel(ChannelManager.NAMES[tab]);
            }
        }
        super.processMouseEvent(event);
    }

    /** The wheel scrolls a channel's rows back and forth. */
    protected final void processMouseWheelEvent(MouseWheelEvent event) {
        if (this.input == null) {
            // Wheel up (negative rotation) scrolls back to older rows, 14 pixels per notch.
            this.messages.scroll(-event.getWheelRotation() * 14);
        }
        super.processMouseWheelEvent(event);
    }

    public final void paintTo(RenderCanvas canvas) {
        if (this.input != null) {
            canvas.shadeRect(0, 0, this.getWidth(), this.getHeight(), 0x60000000);
            int tabWidth = this.getWidth() / ChannelManager.NAMES.length;
            for (int i = 0; i < ChannelManager.NAMES.length; ++i) {
                ChatPanel channel = this.channels.getChannel(ChannelManager.NAMES[i]);
                boolean shown = channel == this.channels.getShown();
                canvas.shadeRect(i * tabWidth, 0, tabWidth - 1, TAB_HEIGHT - 1, shown ? 0xC0605030 : 0xA0202020);
                // The shown tab is gold, a tab with unread rows is green, and the others are grey.
                int color = shown ? 0xFFFFE8A0 : channel.unread ? 0xFF80FF80 : 0xFFC0C0C0;
                canvas.drawString(TAB_LABELS[i], i * tabWidth + (tabWidth - TextLabel.measureText(TAB_LABELS[i])) / 2, 3, color);
            }
            canvas.shadeRect(0, TAB_HEIGHT + CHANNEL_HEIGHT, this.getWidth(), INPUT_HEIGHT, 0xA0000000);
        }
        super.paintTo(canvas);
    }

    /**
     * The rows of a channel, stacked top to bottom in the order added. The bottom of the content is
     * kept at the bottom of the list unless the wheel scrolled back.
     */
    static final class MessageList extends Widget {

        private Widget[] rows = new Widget[0];
        /** The y of each row and the space left under it. */
        private int[] tops = new int[0];
        private int[] gaps = new int[0];
        private int height;
        private int scrollBack;

        /** The height of the rows with their gaps. */
        final int contentHeight() {
            return this.height;
        }

        /** Removes the oldest row; the others move up by its height. */
        final void trimOldRows() {
            if (this.rows.length == 0) {
                return;
            }
            // This is the space the first row took: the second row's top, or the whole height when
            // it is the only row.
            int removed = this.tops.length > 1 ? this.tops[1] : this.height;
            this.remove(this.rows[0]);
            Widget[] rows = new Widget[this.rows.length - 1];
            int[] tops = new int[rows.length];
            int[] gaps = new int[rows.length];
            for (int i = 0; i < rows.length; ++i) {
                rows[i] = this.rows[i + 1];
                tops[i] = this.tops[i + 1] - removed;
                gaps[i] = this.gaps[i + 1];
            }
            this.rows = rows;
            this.tops = tops;
            this.gaps = gaps;
            this.height -= removed;
            this.layoutRows();
        }

        /** Appends the row at the bottom: left is its x, top and bottom the space above and under it. */
        final void addRow(Widget row, int left, int top, int bottom) {
            int n = this.rows.length;
            Widget[] rows = new Widget[n + 1];
            int[] tops = new int[n + 1];
            int[] gaps = new int[n + 1];
            System.arraycopy(this.rows, 0, rows, 0, n);
            System.arraycopy(this.tops, 0, tops, 0, n);
            System.arraycopy(this.gaps, 0, gaps, 0, n);
            rows[n] = row;
            // The row's top includes the space above it, and the height then adds the row and the
            // space under it. E.g. an empty list and a row 14 high give top 4 and height 22.
            tops[n] = this.height + top;
            gaps[n] = bottom;
            this.rows = rows;
            this.tops = tops;
            this.gaps = gaps;
            this.height = tops[n] + row.getHeight() + bottom;
            // Only x is kept here; layoutRows sets y.
            row.setLocation(left, 0);
            this.add(row);
            // A new row jumps the view back to the newest content.
            this.scrollBack = 0;
            this.layoutRows();
        }

        final void scroll(int pixels) {
            // Scrolling back never passes the top of the content. Content shorter than the list
            // cannot scroll.
            int most = Math.max(0, this.height - this.getHeight());
            this.scrollBack = Math.max(0, Math.min(most, this.scrollBack + pixels));
            this.layoutRows();
        }

        private void layoutRows() {
            // Rows are placed so the end of the content meets the list's bottom, moved down by
            // scrollBack. base is capped at 0, so short content stays at the top. E.g. a list 140
            // high with content 200 high and no scroll gives base -60.
            int base = this.getHeight() - this.height + this.scrollBack;
            if (base > 0) {
                base = 0;
            }
            for (int i = 0; i < this.rows.length; ++i) {
                this.rows[i].setLocation(this.rows[i].getX(), base + this.tops[i]);
            }
            this.repaint();
        }
    }
}
