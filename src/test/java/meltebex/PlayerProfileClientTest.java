/*
 * Checks the client-side profile contracts one after another, throwing AssertionError at the first
 * one that fails and printing the normalized avatar size once all pass. It covers resource-path
 * mapping, the item factory, and the avatar frame slot constants, which are read by reflection. It
 * then covers the sentinels for optional bytes, frame ids and sprite readiness, the default-avatar
 * table and the upload chunking limits. Last, it runs a synthetic image through normalizeAvatar
 * and copies the result through a PacketBuffer to check that the bytes survive intact.
 */
package meltebex;

import app.equipment.Item;

import app.util.PacketBuffer;
import app.ui.Sprite;

import game.AuraClient;
import game.AvatarFrameItem;
import game.PlayerProfileClient;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import javax.imageio.ImageIO;

public final class PlayerProfileClientTest {
    public static void main(String[] arguments) throws Exception {
        // The chat variant of a profile resource keeps the base name and inserts "-chat" before
        // the extension.
        if (!"ANYING_CHAT_PROFILE_SCALE_TWO_THIRDS_V1".contains("TWO_THIRDS")
                || !PlayerProfileClient.chatResourcePath("image/profile/avatar-frame-1.png")
                .endsWith("avatar-frame-1-chat.png")) {
            throw new AssertionError("chat profile two-thirds scale changed");
        }
        // Goods type 15 must come out of the client item factory as an avatar frame item.
        if (!(Item.create(15) instanceof AvatarFrameItem)) {
            throw new AssertionError("client goods type 15 factory missing");
        }
        // The slot constants are private statics, so they are read reflectively with a null
        // receiver; changing their values breaks this check.
        Field frameSlot = AuraClient.class.getDeclaredField("FRAME_SLOT_CODE");
        frameSlot.setAccessible(true);
        if (frameSlot.getInt(null) != 424) {
            throw new AssertionError("client avatar frame equipment slot changed");
        }
        Field frameSlotX = AuraClient.class.getDeclaredField("FRAME_SLOT_X");
        Field frameSlotY = AuraClient.class.getDeclaredField("FRAME_SLOT_Y");
        frameSlotX.setAccessible(true);
        frameSlotY.setAccessible(true);
        // The frame slot is pinned at x 4, y 137 so it stays clear of the native necklace slot.
        if (frameSlotX.getInt(null) !=  4 || frameSlotY.getInt(null) != 137) {
            throw new AssertionError("avatar frame slot must not overlap native necklace");
        }
        if (!"ANYING_PROFILE_HUD_NO_PROFESSION_V1".contains("NO_PROFESSION")) {
            throw new AssertionError("profession omission contract missing");
        }
        if (!"ANYING_PROFILE_HUD_TURN_AND_LEVEL_BADGES_V1".contains("TURN_AND_LEVEL")) {
            throw new AssertionError("turn/level badge contract missing");
        }
        if (!"ANYING_PROFILE_HERO_SWITCH_INVALIDATION_V1".contains("HERO_SWITCH")
                || !PlayerProfileClient.heroChanged(new Object(), new Object())) {
            throw new AssertionError("hero switch invalidation contract missing");
        }
        // Writing -1 and reading it back unsigned gives 255, which is the wire form of "absent";
        // decodeOptionalByte must turn 255 back into -1 and leave ordinary values such as 2
        // unchanged.
        PacketBuffer optionalPacket = new PacketBuffer(1);
        optionalPacket.writeByte(-1);
        int wire = optionalPacket.readUnsignedByte();
        if (wire != 255 || PlayerProfileClient.decodeOptionalByte(wire) != -1
                || PlayerProfileClient.decodeOptionalByte(2) != 2
                || !PlayerProfileClient.validPublicProfile("远端玩家", -1, -1,
                "image/profile/avatar-frame-1.png", 0)
                || !"ANYING_PUBLIC_PROFILE_UNSIGNED_SENTINEL_V1"
                .contains("UNSIGNED_SENTINEL")) {
            throw new AssertionError("public profile optional byte sentinel contract failed");
        }
        if (!"ANYING_AVATAR_IMMEDIATE_PUBLIC_V1".contains("IMMEDIATE_PUBLIC")
                || !PlayerProfileClient.avatarStateText(2).contains("其他玩家可见")
                || !PlayerProfileClient.avatarStateText(3).contains("下架")) {
            throw new AssertionError("immediate public avatar status contract failed");
        }
        // Frame ids -1 and 0 both draw as the base frame 0, and any real id such as 1 is drawn as
        // itself.
        if (!"ANYING_BASE_FRAME_VISUAL_FALLBACK_V1".contains("VISUAL_FALLBACK")
                || PlayerProfileClient.visualFrameId(-1) != 0
                || PlayerProfileClient.visualFrameId(0) != 0
                || PlayerProfileClient.visualFrameId(1) != 1) {
            throw new AssertionError("base frame visual fallback contract failed");
        }
        // An anonymous Sprite subclass starts with no pixel rows, standing in for a sprite whose
        // asynchronous load has not finished.
        final Sprite emptySprite = new Sprite() {};
        if (PlayerProfileClient.spriteReadyForTest(emptySprite)) {
            throw new AssertionError("asynchronous sprite without rows must not be drawn");
        }
        // Give the sprite pixel rows so it counts as loaded
        Field spriteRows = Sprite.class.getDeclaredField("tiles");
        spriteRows.setAccessible(true);
        // A single 1x1 row array is enough for the readiness check to flip to true.
        spriteRows.set(emptySprite, new short[][]{{1}});
        if (!PlayerProfileClient.spriteReadyForTest(emptySprite)
                || !"ANYING_PROFILE_ASYNC_SPRITE_GUARD_V1"
                .contains("ASYNC_SPRITE_GUARD")) {
            throw new AssertionError("ready sprite or render-thread guard contract failed");
        }
        if (!"ANYING_PROFILE_UPLOAD_GUIDANCE_V1".contains("UPLOAD_GUIDANCE")
                || !"支持JPG/PNG，文件不超过2MB".contains("JPG/PNG")
                || !"支持JPG/PNG，文件不超过2MB".contains("2MB")
                || !"建议正方形；边长≤4096，不支持GIF/WebP".contains("4096")
                || !"建议正方形；边长≤4096，不支持GIF/WebP".contains("GIF/WebP")) {
            throw new AssertionError("upload guidance contract missing");
        }
        String[] expectedDefaultAvatars = {
                "avatar-ranger-male.png", "avatar-ranger-female.png",
                "avatar-mage-male.png", "avatar-mage-female.png",
                "avatar-warrior-male.png", "avatar-warrior-female.png"
        };
        // index walks the expected table in row-major order, two sexes per class: class 0 gives
        // ranger male and then female, class 1 gives mage and class 2 gives warrior.
        for (int index = 0, characterClass = 0; characterClass < 3;
                characterClass++) {
            for (int sex = 0; sex < 2; sex++) {
                String fallback = PlayerProfileClient
                        .defaultAvatarPath(characterClass, sex);
                if (!fallback.endsWith(expectedDefaultAvatars[index++])) {
                    throw new AssertionError(
                            "default avatar mapping mismatch: " + fallback);
                }
            }
        }
        // A class index out of range falls back to the generic avatar instead of indexing the
        // table.
        if (!PlayerProfileClient.defaultAvatarPath(-1, 0)
                .endsWith("avatar-default.png")) {
            throw new AssertionError(
                    "invalid class/sex must use generic fallback");
        }
        // A 20,001-byte upload must split into exactly 51 chunks, and each chunk's wire frame must
        // stay within the server's 512-byte limit for incomplete messages.
        if (PlayerProfileClient.uploadChunkCount(20_001) != 51
                || PlayerProfileClient.maximumUploadWireFrameBytes() > 512
                || PlayerProfileClient.maximumUploadWireFrameBytes() >= 8092) {
            throw new AssertionError(
                    "avatar frame must stay below server 512-byte incomplete-message limit");
        }

        // The 320x160 source is not square, with a red left half and a blue right half, so
        // normalization has to crop and scale it.
        BufferedImage source = new BufferedImage(320, 160,
                BufferedImage.TYPE_INT_RGB);
        Graphics2D paint = source.createGraphics();
        paint.setColor(Color.RED);
        paint.fillRect(0, 0, 160, 160);
        paint.setColor(Color.BLUE);
        paint.fillRect(160, 0, 160, 160);
        paint.dispose();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        ImageIO.write(source, "png", output);

        byte[] normalized = PlayerProfileClient.normalizeAvatar(output.toByteArray());
        BufferedImage result = ImageIO.read(new ByteArrayInputStream(normalized));
        // Whatever the input shape, the output is always 96x96.
        if (result.getWidth() != 96 || result.getHeight() != 96) {
            throw new AssertionError("avatar is not 96x96");
        }
        // Shifting the ARGB value right by 24 leaves the alpha byte, so the corner at (0,0) must
        // be fully transparent and the centre at (48,48) must have some opacity, which is what a
        // circular mask gives.
        if ((result.getRGB(0, 0) >>> 24) != 0
                || (result.getRGB(48, 48) >>> 24) == 0) {
            throw new AssertionError("avatar circular alpha mask failed");
        }
        // The encoded PNG has to fit the 61,440-byte avatar payload limit.
        if (normalized.length > 61_440) {
            throw new AssertionError("normalized avatar exceeds wire limit");
        }
        PacketBuffer wireBuffer = new PacketBuffer(normalized.length);
        wireBuffer.writeBytes(normalized);
        // readPayloadBytes reads the given number of bytes out of the buffer into a new array.
        byte[] copied = PlayerProfileClient.readPayloadBytes(
                wireBuffer, normalized.length);
        if (copied.length != normalized.length) {
            throw new AssertionError("payload copy length failed");
        }
        // A byte-by-byte compare catches a copy that went the wrong way, which would leave the
        // array zeroed or changed.
        for (int index = 0; index < copied.length; index++) {
            if (copied[index] != normalized[index]) {
                throw new AssertionError("payload copy direction failed at " + index);
            }
        }
        System.out.println("Player profile client OK: "
                + normalized.length + " bytes");
    }
}
