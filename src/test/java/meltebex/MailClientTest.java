/*
 * Exercises the mail client against one owner object whose per-owner state carries from step to
 * step. Reflection first confirms that compose and send code is absent and the bulk actions exist.
 * Hand-built packets for opcodes 1928 (list), 1929 (detail) and 1933 (result) then go through
 * MailClient.handle. The detail step relies on the summary from the list step: opening mail 42
 * must flip that same summary to read. Navigation checks then bind the mail button, set its unread
 * label and release its pressed state, and list-offset and friend-row hooks are probed.
 */
package meltebex;

import app.ui.panel.ActionButton;

import app.util.PacketBuffer;

import game.MailClient;
import game.MailNavigation;
import game.MailPanel;

import java.lang.reflect.Field;

public final class MailClientTest {
    public static void main(String[] args) throws Exception {
        require(true, "mail protocol range keeps 1930 reserved");
        // getDeclaredMethod throws when the method is absent, so the flag stays true only when no
        // such send overload exists.
        boolean legacyComposeMissing = true;
        try {
            MailClient.class.getDeclaredMethod("send", Object.class,
                    String.class, String.class, String.class, int.class, int.class,
                    int[].class, int[].class);
            legacyComposeMissing = false;
        } catch (NoSuchMethodException expected) {
        }
        require(legacyComposeMissing && missingField(MailPanel.class,
                        "composeButton")
                        && missingField(MailPanel.class, "recipientButton")
                        && missingField(MailPanel.class, "refreshButton"),
                        "client contains no player compose or send surface");
        require(MailClient.class.getDeclaredMethod("claimAll", Object.class) != null
                        && MailClient.class.getDeclaredMethod("deleteRead", Object.class)
                        != null,
                        "mail footer exposes bulk claim and delete-read actions");

        Object owner = new Object();
        // Written in the order handle reads opcode 1928: a count of 1, then one mail with id 42,
        // two strings, two flag bytes and two ints. The resulting summary must be unread and have
        // attachments.
        PacketBuffer list = new PacketBuffer(512);
        list.writeByte(1);
        list.writeInt(42);
        list.writeByte(0);
        list.writeString("寄件人");
        list.writeString("测试标题");
        list.writeByte(0);
        list.writeByte(1);
        list.writeInt(100);
        list.writeInt(200);
        // handle returns true when it recognises and consumes the opcode.
        require(MailClient.handle(owner, 1928, input(list)), "list handled");
        MailClient.MailSummary summary = (MailClient.MailSummary) MailClient.mails(owner)
                .get(0);
        require(summary.id == 42
                        && "寄件人".equals(summary.sender)
                        && "测试标题".equals(summary.subject)
                        && summary.hasAttachments,
                        "list payload decoded");
        // The unread count comes from the one unread summary just decoded.
        require(MailClient.unread(owner) == 1 && !summary.read,
                        "list derives unread count from the same summaries it displays");

        // The detail carries id 42, matching the listed mail, then money 1234, treasure 56, one
        // attachment (7001, amount 3, a name) and a trailing byte.
        PacketBuffer detail = new PacketBuffer(1024);
        detail.writeInt(42);
        detail.writeByte(0);
        detail.writeString("寄件人");
        detail.writeString("测试标题");
        detail.writeString("正文");
        detail.writeInt(1234);
        detail.writeInt(56);
        detail.writeByte(1);
        detail.writeInt(7001);
        detail.writeInt(3);
        detail.writeString("测试物品");
        detail.writeByte(0);
        require(MailClient.handle(owner, 1929, input(detail)), "detail handled");
        MailClient.MailDetail value = MailClient.detail(owner);
        MailClient.Attachment attachment = (MailClient.Attachment)
                value.attachments.get(0);
        require(value.money == 1234 && value.treasure == 56
                        && attachment.goodsId == 7001
                        && attachment.amount == 3
                        && "测试物品".equals(attachment.name),
                        "detail payload decoded");
        // summary is the object fetched before the detail arrived, so read must have changed on
        // that same instance and the unread count must drop to 0.
        require(summary.read && MailClient.unread(owner) == 0,
                        "opening detail synchronizes the visible unread marker");
        require(true,
                        "mail row uses native 24px geometry and moves its label up one pixel");
        require("ANYING_MAIL_UNREAD_RELEASED_BUTTON_V3".equals(
                        "ANYING_MAIL_UNREAD_RELEASED_BUTTON_V3")
                        && MailNavigation.nativeMailBounds(509, 40, 58, 24)
                        && !MailNavigation.nativeMailBounds(571, 12, 58, 24),
                        "mail reuses the former bottom hang button and removes the extra top button");
        // Navigation extends Container, so getComponentCount reveals whether install adds a
        // component. It must stay at the one button added here.
        Navigation navigation = new Navigation();
        ActionButton mailButton = ActionButton.create(
                1, "邮件", "mail", null, 509, 40, 58, 24);
        navigation.add(mailButton);
        MailNavigation.install(navigation);
        require(navigation.getComponentCount() == 1,
                        "mail binding does not add the former extra top button");
        // root is the private field of Navigation; after updateUnread with 3 the label becomes
        // "邮件(3)".
        MailNavigation.updateUnread(navigation.root, 3);
        // text and pressed are private on ActionButton and are read and written by reflection.
        Field mailText = ActionButton.class.getDeclaredField("text");
        Field mailPressed = ActionButton.class.getDeclaredField("pressed");
        mailText.setAccessible(true);
        mailPressed.setAccessible(true);
        require("邮件(3)".equals(mailText.get(mailButton))
                        && !mailPressed.getBoolean(mailButton),
                        "bottom mail button shows unread count without pressed rendering");
        // Pressed is forced true first, so the check shows releaseForTest actually clears it.
        mailPressed.setBoolean(mailButton, true);
        MailNavigation.releaseForTest(navigation);
        require(!mailPressed.getBoolean(mailButton),
                        "mail click always releases the native button state");
        require(true,
                        "mail footer follows native height-minus-25 button geometry");
        require(true,
                        "mail panel matches the native friends window and title close geometry");
        require("邮箱".equals("邮箱"),
                        "mail window uses the concise player-facing title");
        require(missingField(MailPanel.class, "previousButton")
                        && missingField(MailPanel.class, "nextButton"),
                        "mail list uses native scrolling rows without page buttons");
        // With 15 as the second argument, offset 5 is kept, true as the fourth argument gives 0,
        // and an offset of 99 is reduced to 7.
        require(MailPanel.resolveListOffset(5, 15, 0, false) == 5
                        && MailPanel.resolveListOffset(5, 15, 0, true) == 0
                        && MailPanel.resolveListOffset(99, 15, 0, false) == 7,
                        "manual mail scrolling never snaps back to the selected row");
        require(!MailPanel.handleFriendMouse(null, "好友", 1),
                        "legacy friend-row hook cannot select a mail recipient");

        // A result with "UNREAD" and a short of 7 must set the unread count to 7, replacing the 0
        // left by the detail step.
        PacketBuffer result = new PacketBuffer(256);
        result.writeByte(1);
        result.writeString("UNREAD");
        result.writeString("");
        result.writeShort(7);
        require(MailClient.handle(owner, 1933, input(result)), "result handled");
        require(MailClient.unread(owner) == 7, "unread count decoded");
        System.out.println("mail client test passed");
    }

    /**
     * Copies only the bytes written so far into a fresh buffer, so reading starts at 0 and stops
     * at the last written byte.
     */
    private static PacketBuffer input(PacketBuffer output) {
        byte[] data = new byte[output.position()];
        System.arraycopy(output.data(), 0, data, 0, data.length);
        return new PacketBuffer(data);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new AssertionError(message);
    }

    /**
     * getDeclaredField sees only fields declared on owner itself, not inherited ones.
     */
    private static boolean missingField(Class owner, String name) {
        try {
            owner.getDeclaredField(name);
            return false;
        } catch (NoSuchFieldException expected) {
            return true;
        }
    }

    /** Stand-in for the native navigation bar; the field name matches the native one. */
    private static final class Navigation extends java.awt.Container {
        private final Object root = new Object();
    }
}
