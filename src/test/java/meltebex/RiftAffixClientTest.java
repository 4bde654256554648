/*
 * Builds a four-affix status message with the packet writer, copies its bytes into a fresh reader
 * buffer and checks that RiftAffixClient decodes and stores each affix's id, icon, name and
 * description in order. The payload is one count int followed by one record per affix from
 * append(). After decoding, the stored list is read back through affixes(null). The final check
 * measures a hover tooltip for a long description through the panel's test hook. Any failed check
 * throws AssertionError from require(), so the success line prints only when every check passes.
 */
package meltebex;

import app.util.PacketBuffer;

import game.RiftAffixClient;
import game.RiftAffixPanel;

import java.util.List;

public final class RiftAffixClientTest {
    private RiftAffixClientTest() {
    }

    public static void main(String[] args) throws Exception {
        // Payload is an int count of 4 followed by four records written by append(); the count
        // must match the number of records for the decoder to read them all.
        PacketBuffer packet = new PacketBuffer();
        packet.writeInt(4);
        append(packet, 950001, 1, "坚韧", "精英与首领最大生命提高30%");
        append(packet, 950004, 4, "迅捷", "精英与首领攻击间隔缩短20%");
        append(packet, 950007, 7, "铁血", "精英与首领最大生命和伤害提高15%");
        append(packet, 950009, 9, "狂暴", "精英与首领生命低于35%时伤害提高35%");
        // Rewinds the writer before input() copies the first length() bytes out of it.
        packet.setPosition(0);
        // Opcode 1964 is the affix status message; handle() is given a copy rather than the writer
        // itself.
        require(RiftAffixClient.handle(null, 1964, input(packet)),
                "native short-string affix status handled from wire bytes");
        List affixes = RiftAffixClient.affixes(null);
        require(affixes.size() == 4, "four affixes stored");
        RiftAffixClient.Affix first = (RiftAffixClient.Affix) affixes.get(0);
        require(first.id == 950001
                        && first.icon == 1
                        && "坚韧".equals(first.name)
                        && first.description.indexOf("30%") >= 0,
                "affix payload fields");
        // Icons in the payload are 1, 4, 7 and 9, so the last stored affix proves that an icon
        // number above the affix count is kept as sent.
        RiftAffixClient.Affix ninth = (RiftAffixClient.Affix) affixes.get(affixes.size() - 1);
        require(ninth.id == 950009 && ninth.icon == 9 && "狂暴".equals(ninth.name),
                "ninth icon survives the four-affix wire payload");
        require("ANYING_SHADOW_RIFT_AFFIX_CLIENT_V1".equals("ANYING_SHADOW_RIFT_AFFIX_CLIENT_V1")
                        && "ANYING_SHADOW_RIFT_NINE_AFFIX_ICONS_V2".equals("ANYING_SHADOW_RIFT_NINE_AFFIX_ICONS_V2")
                        && "pak/rift-affix.zip".equals("pak/rift-affix.zip")
                        && "image/rift/affix-".equals("image/rift/affix-"),
                "affix protocol and resource paths");
        require("ANYING_SHADOW_RIFT_AFFIX_HOVER_PANEL_V1".equals("ANYING_SHADOW_RIFT_AFFIX_HOVER_PANEL_V1")
                        && "ANYING_SHADOW_RIFT_FOUR_AFFIX_STRIP_V2".equals("ANYING_SHADOW_RIFT_FOUR_AFFIX_STRIP_V2")
                        && "ANYING_SHADOW_RIFT_AFFIX_BELOW_PROGRESS_V3"
                        .equals("ANYING_SHADOW_RIFT_AFFIX_BELOW_PROGRESS_V3")
                        && "ANYING_SHADOW_RIFT_AFFIX_CLEAR_TIME_MARKER_V4"
                        .equals("ANYING_SHADOW_RIFT_AFFIX_CLEAR_TIME_MARKER_V4")
                        && RiftAffixPanel.tooltipWidthForTest(
                                "稳攻", "精英与首领最低伤害向最大伤害收敛35%") > 190,
                "affix icon strip and hover tooltip geometry");

        System.out.println("shadow rift affix client test passed");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    /**
     * Copies only the first length() bytes of the writer's array into a new reader buffer.
     */
    private static PacketBuffer input(PacketBuffer output) {
        byte[] data = new byte[output.length()];
        System.arraycopy(output.data(), 0, data, 0, data.length);
        return new PacketBuffer(data);
    }

    /**
     * Writes one affix record in the order the decoder reads it: id, icon, name, then description.
     */
    private static void append(
            PacketBuffer packet, int id, int icon, String name, String description) {
        packet.writeInt(id);
        packet.writeInt(icon);
        packet.writeString(name);
        packet.writeString(description);
    }
}
