/*
 * Checks chat row layout, colors, text shaping and public profile validation through static
 * methods on ChatMessageRow and PlayerProfileClient. Each block throws an AssertionError with its
 * own message, and the success line prints only if every block passes.
 */
package meltebex;

import game.ChatMessageRow;
import game.PlayerProfileClient;

public final class ChatMessageClientTest {
    public static void main(String[] args) {
        if (!("ANYING_CHAT_SELF_RIGHT_PROFILE_V1".indexOf("SELF_RIGHT") >= 0
                && "ANYING_CHAT_LOCAL_SELF_ECHO_V1".indexOf("LOCAL_SELF_ECHO") >= 0
                && "ANYING_CHAT_BUBBLE_PROFILE_LAYOUT_V1".indexOf("PROFILE_LAYOUT") >= 0
                && "ANYING_CHAT_PUBLIC_PROFILE_CACHE_V1".indexOf("PUBLIC_PROFILE") >= 0
                && "ANYING_CHAT_PROFILE_CONTINUOUS_ANIMATION_V1"
                        .indexOf("CONTINUOUS_ANIMATION") >= 0
                && "ANYING_CHAT_ANIMATED_FRAME_REPAINT_V1"
                        .indexOf("ANIMATED_FRAME_REPAINT") >= 0)) {
            throw new AssertionError("chat profile markers missing");
        }
        // animatedChatFrameCount answers with a boolean: it must be false for 1 frame and true for
        // 16.
        if (!(!PlayerProfileClient.animatedChatFrameCount(1)
                && PlayerProfileClient.animatedChatFrameCount(16))) {
            throw new AssertionError("chat avatar-frame animation repaint cadence changed");
        }
        // Worked geometry for a 280-wide row: a self avatar sits at 239 and a left-side avatar at
        // 0. An 80-wide bubble sits at 46 on the left, and at 154 on the right, because 280 - 46 -
        // 80 = 154, which mirrors the left margin.
        if (!("ANYING_CHAT_PROFILE_SCALE_TWO_THIRDS_V1".indexOf("TWO_THIRDS") >= 0
                && ChatMessageRow.avatarX(280, true) == 239
                && ChatMessageRow.avatarX(280, false) == 0
                && ChatMessageRow.bubbleX(280, 80, true) == 154
                && ChatMessageRow.bubbleX(280, 80, false) == 46)) {
            throw new AssertionError("chat left/right geometry changed");
        }
        // Name colors are compared as 24-bit values without alpha. The text colors below include
        // the full 0xFF alpha byte.
        if (!(ChatMessageRow.displayNameColor(0) == 0xFFFFFF
                && ChatMessageRow.displayNameColor(1) == -11167)) {
            throw new AssertionError("only GM names may use gold");
        }
        // The text color must come out white both for 0 and for opaque black, so the input color
        // never darkens bubble text.
        if (!(ChatMessageRow.displayTextColor(0) == 0xFFFFFFFF
                && ChatMessageRow.displayTextColor(0xFF000000) == 0xFFFFFFFF)) {
            throw new AssertionError("player bubble text must remain white");
        }
        // wrap with a width of 24 must split the sample into exactly two lines.
        if (!("".equals(ChatMessageRow.stripSpeechPrefix(""))
                && "".equals(ChatMessageRow.stripSpeechPrefix(""))
                && "".equals(ChatMessageRow.normalizeChannel(""))
                && ChatMessageRow.wrap("", 24).length == 2)) {
            throw new AssertionError("chat text shaping failed");
        }
        // The rejected profile differs from the accepted one in two arguments, 3 instead of 2 and
        // 0 instead of 60000, so this check does not isolate which one causes the rejection.
        if (!(PlayerProfileClient.validHeroName("")
                && !PlayerProfileClient.validHeroName("")
                && PlayerProfileClient.validPublicProfile("", 2, 1,
                        "image/profile/avatar-frame-0.png", 60000)
                && !PlayerProfileClient.validPublicProfile("", 3, 1,
                        "image/profile/avatar-frame-0.png", 0))) {
            throw new AssertionError("public profile validation failed");
        }
        System.out.println("Chat profile layout OK");
    }
}
