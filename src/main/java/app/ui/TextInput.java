/*
 * A single-line editable text field that draws itself into a RenderCanvas. The text is held as a
 * String and mirrored in a fixed 256-char buffer, with a caret index and a selection [selStart,
 * selEnd). Key, mouse and focus handlers edit these through insertChar, deleteChar and
 * deleteSelection; each edit rebuilds the String from the buffer and calls repaint. paintTo lays
 * characters out at 6 or 12 pixels each, scrolls so the caret stays visible and stores that shift
 * in scrollOffset, which the mouse handlers undo before hit-testing with indexAtX. When maskChar
 * is set, every character is drawn as the mask.
 */
package app.ui;

import app.util.AppletUtil;
import java.awt.AWTEventMulticaster;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;

public final class TextInput extends Widget {

    /**
     * '\0' means unmasked; any other value is drawn in place of each character.
     */
    private char             maskChar;
    private String           text;
    /**
     * Capacity 256, set in the constructor; after each edit, the first text.length() slots hold
     * the text.
     */
    private char[]           chars;
    /**
     * An index between characters, from 0 to text.length().
     */
    private int              caretPos;
    private boolean          focused;
    private long             blinkTime;
    private boolean          caretVisible;
    private int              textColor;
    private int              caretColor;
    /**
     * 0 or less means no limit beyond the buffer capacity.
     */
    private int              maxLength;
    private ActionListener   actionListener;
    private String           actionCommand;
    private boolean          editable;
    private int              selStart;
    private int              selEnd;
    /**
     * Zero or negative: how far paintTo shifted the text left. Mouse handlers subtract it from the
     * event x to get text coordinates.
     */
    private int              scrollOffset;
    /**
     * Key code of the previous key event, read on key release to recognise IME input.
     */
    private int              lastKeyCode;

    public static final String ANYING_PASSWORD_INPUT_SECURITY_V1 = "ANYING_PASSWORD_INPUT_SECURITY_V1";

    public final void setMaskChar(final char c) {
        this.maskChar = c;
    }

    @Override
    protected final void processFocusEvent(final FocusEvent evt) {
        if (!this.isEnabled()) {
            // 1005 is FOCUS_LOST and 1004 is FOCUS_GAINED; a disabled field still drops its focus
            // flag but does not pass the event on.
            if (evt.getID() == 1005) {
                this.focused = false;
                this.repaint();
            }
            return;
        }
        if (evt.getID() == 1004) {
            this.focused = true;
            this.repaint();
        }
        else if (evt.getID() == 1005) {
            this.focused = false;
            this.repaint();
        }
        super.processFocusEvent(evt);
    }

    public final void setActionCommand(final String cmd) {
        this.actionCommand = cmd;
    }

    private void pasteFromClipboard() {
        String str;
        // Each character goes through insertChar, unfiltered. The first one replaces the
        // selection, and the rest stop quietly once maxLength or the buffer is full.
        if ((str = AppletUtil.getClipboardText()) == null || str.length() <= 0) {
            return;
        }
        for (int i = 0, length = str.length(); i < length; ++i) {
            this.insertChar(str.charAt(i));
        }
    }

    private void deleteSelection() {
        final TextInput textInput = this;
        // Works only on a well-formed selection inside the text; for "hello" with [1,3), the text
        // becomes "hlo" and the caret and selection collapse to 1.
        if (this.selStart < textInput.selEnd && textInput.selStart >= 0 && textInput.selEnd <= textInput.text.length()) {
            final StringBuffer sb = new StringBuffer();
            sb.append(textInput.text.substring(0, textInput.selStart));
            sb.append(textInput.text.substring(textInput.selEnd));
            textInput.text = sb.toString();
            textInput.text.getChars(0, textInput.text.length(), textInput.chars, 0);
            textInput.caretPos = textInput.selEnd = textInput.selStart;
            textInput.repaint();
        }
        // For masked input, wipe leftover characters past the end of the text
        if (textInput.maskChar != '\0') {
            Arrays.fill(textInput.chars, textInput.text.length(), textInput.chars.length, '\0');
        }
    }

    @Override
    protected final void processKeyEvent(final KeyEvent evt) {
        if (!this.isEnabled()) {
            return;
        }
        final int _key_code = evt.getKeyCode();
        final char ke = evt.getKeyChar();
        // 400 is KEY_TYPED, which carries the character; 401 KEY_PRESSED and 402 KEY_RELEASED are
        // handled below.
        if (evt.getID() == 400) {
            if (ke == '\b') {
                if (this.selEnd > this.selStart) {
                    this.deleteSelection();
                }
                else if (this.caretPos > 0) {
                    this.deleteChar(-1);
                }
            }
            else if (ke == '\t') {
                this.passFocusUp(evt.isShiftDown() == false);
            }
            else if (ke == '\n' || ke == '\r') {
                if (this.actionListener != null) {
                    // 1001 is ACTION_PERFORMED, sent with the command from setActionCommand, empty
                    // by default.
                    final ActionEvent ae = new ActionEvent(this, 1001, this.actionCommand);
                    this.actionListener.actionPerformed(ae);
                }
            }
            else if ((ke >= ' ' && ke < '\u007f') || ke > '\u0400') {
                this.insertChar(ke);
            }
        }
        else if (evt.getID() == 401) {
            final int key_char = _key_code;
            // Key codes are VK constants: 229 PROCESSKEY, 37 left, 39 right, 127 delete, 36 home
            // and 35 end, with 86, 67 and 88 being V, C and X when Ctrl is held.
            if (key_char == 229) {
                // IME composition key: handled on key release
            }
            else if (key_char == 37) {
                // With Shift, the selection edge at the old caret moves with it: for [2,5) with
                // the caret at 5, Shift+Left gives caret 4 and [2,4).
                if (this.caretPos > 0) {
                    --this.caretPos;
                    if (!evt.isShiftDown()) {
                        this.selStart = this.selEnd = this.caretPos;
                    }
                    else if (this.caretPos == this.selStart - 1) {
                        --this.selStart;
                    }
                    else if (this.selEnd - 1 == this.caretPos) {
                        --this.selEnd;
                    }
                    this.repaint();
                }
                else if (this.selEnd > this.selStart && !evt.isShiftDown()) {
                    this.selStart = this.selEnd = this.caretPos;
                    this.repaint();
                }
            }
            else if (key_char == 39) {
                // Mirror of Left: for [2,5) with the caret at 2, Shift+Right moves the caret to 3
                // and shrinks the selection to [3,5).
                if (this.caretPos < this.text.length()) {
                    ++this.caretPos;
                    if (!evt.isShiftDown()) {
                        this.selStart = this.selEnd = this.caretPos;
                    }
                    else if (this.caretPos == this.selEnd + 1) {
                        ++this.selEnd;
                    }
                    else {
                        ++this.selStart;
                    }
                    this.repaint();
                }
                else if (this.selEnd > this.selStart && !evt.isShiftDown()) {
                    this.selStart = this.selEnd = this.caretPos;
                    this.repaint();
                }
            }
            else if (key_char == 127) {
                if (this.selEnd > this.selStart) {
                    this.deleteSelection();
                }
                else if (this.caretPos < this.text.length()) {
                    this.deleteChar(0);
                }
            }
            else if (key_char == 36) {
                this.caretPos = 0;
                // Shift+Home extends the selection to the start and keeps selEnd; without Shift,
                // the selection collapses at 0.
                if (evt.isShiftDown()) {
                    this.selStart = 0;
                }
                else {
                    this.selStart = this.selEnd = this.caretPos;
                }
                this.repaint();
            }
            else if (key_char == 35) {
                this.caretPos = this.text.length();
                // Shift+End keeps selStart and extends the selection to the end.
                if (evt.isShiftDown()) {
                    this.selEnd = this.caretPos;
                }
                else {
                    this.selStart = this.selEnd = this.caretPos;
                }
                this.repaint();
            }
            else if (key_char == 86 && evt.isControlDown()) {
                this.pasteFromClipboard();
            }
            else if (key_char == 67 && evt.isControlDown()) {
                this.copySelection();
            }
            else if (key_char == 88 && evt.isControlDown()) {
                // In masked mode copySelection copies nothing, so cut only deletes.
                final TextInput textInput = this;
                if (textInput.selStart < textInput.selEnd) {
                    textInput.copySelection();
                    textInput.deleteSelection();
                }
            }
        }
        else if (evt.getID() == 402 && AppletUtil.imeState == 1 && ((this.lastKeyCode == 229 && ke >= 'A' && ke <= 'Z') || (this.lastKeyCode == 229 && ke < 'A' && ke > ' ') || (this.lastKeyCode == 229 && _key_code == 0) || (this.lastKeyCode == 229 && (ke == '~' || ke == '`')))) {
            // Reached on key release while AppletUtil.imeState is 1 and the previous key code was
            // 229. The character is inserted if it is A–Z, '~', '`' or lies between space and 'A',
            // or if its key code is 0.
            this.insertChar(ke);
        }
        evt.getID();
        // Stored after every event, so the next one can tell whether it follows a 229 key.
        this.lastKeyCode = _key_code;
        super.processKeyEvent(evt);
    }

    @Override
    protected final void processMouseMotionEvent(final MouseEvent evt) {
        if (!this.isEnabled()) {
            return;
        }
        // 506 is MOUSE_DRAGGED; the caret placed at press stays the anchor, so dragging selects
        // between it and the character under the pointer.
        if (evt.getID() == 506 && this.editable) {
            final int idx = this.indexAtX(evt.getX() - this.scrollOffset);
            this.selStart = Math.min(idx, this.caretPos);
            this.selEnd = Math.max(idx, this.caretPos);
            this.repaint();
        }
        super.processMouseMotionEvent(evt);
    }

    public final void setTextColor(final int color) {
        this.textColor = color;
    }

    public final void setCaretColor(final int color) {
        this.caretColor = color;
    }

    @Override
    public final boolean isFocusable() {
        return this.editable;
    }

    /**
     * All three guards run before deleteSelection, so a full field refuses input even when
     * replacing a selection would make room.
     */
    private void insertChar(final char ch) {
        if (!this.editable) {
            if (this.maskChar != '\0') {
                Arrays.fill(this.chars, this.text.length(), this.chars.length, '\0');
            }
            return;
        }
        if (this.maxLength > 0 && this.text.length() >= this.maxLength) {
            if (this.maskChar != '\0') {
                Arrays.fill(this.chars, this.text.length(), this.chars.length, '\0');
            }
            return;
        }
        if (this.text.length() >= this.chars.length) {
            if (this.maskChar != '\0') {
                Arrays.fill(this.chars, this.text.length(), this.chars.length, '\0');
            }
            return;
        }
        this.deleteSelection();
        final int text_len = this.text.length();
        // Shifts the tail one slot right to open a gap at the caret: "ac" with caret 1 and 'b'
        // becomes "abc" with the caret at 2.
        for (int i = text_len; i > this.caretPos; --i) {
            this.chars[i] = this.chars[i - 1];
        }
        this.chars[this.caretPos++] = ch;
        this.text = String.valueOf(this.chars, 0, text_len + 1);
        this.selStart = this.caretPos;
        this.selEnd = this.caretPos;
        this.repaint();
        if (this.maskChar != '\0') {
            Arrays.fill(this.chars, this.text.length(), this.chars.length, '\0');
        }
    }

    /**
     * offset -1 removes the character before the caret and 0 the one at it; each later character
     * moves one slot left.
     */
    private void deleteChar(final int offset) {
        if (!this.editable) {
            if (this.maskChar != '\0') {
                Arrays.fill(this.chars, this.text.length(), this.chars.length, '\0');
            }
            return;
        }
        final int end = this.text.length();
        if (end <= 0) {
            if (this.maskChar != '\0') {
                Arrays.fill(this.chars, this.text.length(), this.chars.length, '\0');
            }
            return;
        }
        // For "abc" with caret 2 and offset -1, the loop copies chars[2] to chars[1], giving "ac"
        // with caret 1.
        for (int i = this.caretPos + offset + 1; i < end; ++i) {
            this.chars[i - 1] = this.chars[i];
        }
        if (offset < 0) {
            --this.caretPos;
        }
        this.text = String.valueOf(this.chars, 0, end - 1);
        this.selStart = this.caretPos;
        this.selEnd = this.caretPos;
        this.repaint();
        if (this.maskChar != '\0') {
            Arrays.fill(this.chars, this.text.length(), this.chars.length, '\0');
        }
    }

    @Override
    public final boolean isFocusTraversable() {
        return this.editable;
    }

    public TextInput() {
        this.caretColor = -16777216;
        this.actionCommand = "";
        this.editable = true;
        this.maskChar = '\0';
        this.text = "";
        this.chars = new char[256];
        // 60 enables focus (4), key (8), mouse (16) and mouse-motion (32) events, the four kinds
        // processed here.
        this.enableEvents(60L);
        // 2 is Cursor.TEXT_CURSOR.
        this.setCursor(Cursor.getPredefinedCursor(2));
        this.disableTicks(false);
    }

    @Override
    protected final void processMouseEvent(final MouseEvent evt) {
        if (!this.isEnabled()) {
            return;
        }
        // 501 is MOUSE_PRESSED: it takes focus and places the caret, or with Shift selects from
        // the caret to the clicked index.
        if (evt.getID() == 501 && this.editable) {
            if (!this.focused) {
                this.requestFocus();
            }
            final int idx = this.indexAtX(evt.getX() - this.scrollOffset);
            if (evt.isShiftDown()) {
                this.selStart = Math.min(idx, this.caretPos);
                this.selEnd = Math.max(idx, this.caretPos);
            }
            else {
                this.selEnd = (this.selStart = (this.caretPos = idx));
            }
            this.repaint();
        }
        else if (evt.getID() == 500 && evt.getClickCount() > 1 && this.editable) {
            this.selStart = 0;
            this.selEnd = this.text.length();
            this.caretPos = this.selEnd;
            this.repaint();
        }
        else if (evt.getID() == 502 && this.editable) {
            this.caretPos = this.indexAtX(evt.getX() - this.scrollOffset);
            this.repaint();
        }
        super.processMouseEvent(evt);
    }

    public final void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
    }

    public final void paintTo(final RenderCanvas dst) {
        if (this.getBackdrop() != null) {
            this.getBackdrop().paint(dst, this.getWidth(), this.getHeight());
        }
        int length = 0;
        final int lly;
        // Centers a 12-pixel line of text vertically.
        final int ly = lly = this.getHeight() / 2 - 6;
        int x = 0;
        this.scrollOffset = 0;
        if (this.maskChar <= '\0') {
            final int text_width = this.getWidth();
            // The caret x is the sum of the advances before it: 12 for chars above 0x7F and 6
            // otherwise.
            for (int i = 0; i < this.caretPos; ++i) {
                x += ((this.chars[i] > '\u007f') ? 12 : 6);
            }
            // Scroll the text left so the caret stays visible
            if (x > text_width) {
                // For width 60 with the caret after 12 ASCII characters, x is 72, the text starts
                // at -12, scrollOffset is -12 and the caret is drawn at 60.
                length = text_width - x;
                this.scrollOffset = length;
                x = text_width;
            }
            for (int i = 0, count = this.text.length(); i < count; ++i) {
                dst.drawChar(this.chars[i], length, lly, this.textColor);
                length += ((this.chars[i] > '\u007f') ? 12 : 6);
            }
        }
        else {
            // Masked text uses a fixed 6-pixel step and never scrolls.
            for (int i = 0, count = this.text.length(); i < count; ++i) {
                dst.drawChar(this.maskChar, length, lly, this.textColor);
                length += 6;
            }
            x = this.caretPos * 6;
        }
        if (this.focused && this.editable) {
            final long cur_time;
            // The caret flips when more than 500 ms have passed since the last flip; repainting
            // its 1x12 strip while focused keeps the blink going.
            if ((cur_time = System.currentTimeMillis()) - this.blinkTime > 500L) {
                this.caretVisible = !this.caretVisible;
                this.blinkTime = cur_time;
            }
            int caret_x = x;
            // With an overlay, a caret at the far left is drawn at x 1 instead of 0.
            if (x == 0 && this.getOverlay() != null) {
                caret_x = 1;
            }
            if (this.caretVisible) {
                dst.drawLine(caret_x, ly, caret_x, ly + 12, this.caretColor);
            }
            this.repaint(caret_x, ly, 1, 12);
        }
        if (this.selEnd != this.selStart) {
            // Starts at scrollOffset so the shaded selection lines up with the scrolled text.
            int selStartX = this.scrollOffset;
            int selEndX;
            if (this.maskChar <= '\0') {
                for (int i = 0; i < this.selStart; ++i) {
                    selStartX += ((this.chars[i] > '\u007f') ? 12 : 6);
                }
                selEndX = selStartX;
                for (int i = this.selStart; i < this.selEnd; ++i) {
                    selEndX += ((this.chars[i] > '\u007f') ? 12 : 6);
                }
            }
            else {
                selStartX += this.selStart * 6;
                selEndX = selStartX + (this.selEnd - this.selStart) * 6;
            }
            dst.shadeRect(selStartX, ly, selEndX - selStartX, 12, 1862271231);
        }
        // The overlay is painted last, on top of text, caret and selection.
        if (this.getOverlay() != null) {
            this.getOverlay().paint(dst, this.getWidth(), this.getHeight());
        }
    }

    private void copySelection() {
        if (this.maskChar != '\0') {
            return;
        }
        if (this.selStart < this.selEnd && this.selStart >= 0 && this.selEnd <= this.text.length()) {
            AppletUtil.setClipboardText(this.text.substring(this.selStart, this.selEnd));
        }
    }

    /**
     * Returns the index of the first character whose midpoint lies right of x, or text.length() if
     * none; for "abc" at 6 px each, x 8 is left of b's midpoint 9 and gives 1.
     */
    private int indexAtX(final int x) {
        int length = 0;
        int pos = 0;
        for (int i = 0, count = this.text.length(); i < count; ++i) {
            final int char_w;
            if ((char_w = ((this.maskChar > '\0') ? 6 : ((this.chars[i] > '\u007f') ? 12 : 6))) + length - char_w / 2 > x) {
                pos = i;
                length += char_w;
                break;
            }
            length += char_w;
            pos = i + 1;
        }
        return pos;
    }

    public final void addActionListener(final ActionListener al) {
        // The multicaster chains listeners, so each one added receives the action.
        this.actionListener = AWTEventMulticaster.add(this.actionListener, al);
    }

    public final void selectAll() {
        final int end;
        // Only non-empty text gets selected.
        if (0 < (end = this.text.length()) && end <= this.text.length()) {
            this.selStart = 0;
            this.selEnd = end;
            this.repaint();
        }
    }

    @Override
    public final void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // A field disabled while focused passes focus on.
        if (!enabled && this.focused) {
            this.transferFocus();
        }
    }

    public final void setText(final String txt) {
        // Setting the same text leaves the caret and selection untouched.
        if (this.text.equals(txt)) {
            if (this.maskChar != '\0') {
                Arrays.fill(this.chars, this.text.length(), this.chars.length, '\0');
            }
            return;
        }
        this.text = txt;
        // txt must fit in the 256-char buffer, since it is copied in whole; the caret and
        // selection then move to its end.
        this.text.getChars(0, this.text.length(), this.chars, 0);
        this.selEnd = (this.selStart = (this.caretPos = this.text.length()));
        this.repaint();
        if (this.maskChar != '\0') {
            Arrays.fill(this.chars, this.text.length(), this.chars.length, '\0');
        }
    }

    public final String getText() {
        return this.text;
    }
}
