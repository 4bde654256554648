/*
 * Plain holder for one button's kind, text, code, label, command string and listener, filled in
 * field by field.
 */
package app.ui.panel;

import java.awt.event.ActionListener;

/**
 * 按钮描述，持有按钮的文本、命令、ActionListener 等信息。
 */
final class ButtonSpec {

    int    kind;
    String text;
    int    code;
    String label;
    String command;
    ActionListener listener;

    private ButtonSpec(byte tag) {
    }

    ButtonSpec() {
        this((byte) 0);
    }
}
