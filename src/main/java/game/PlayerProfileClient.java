/*
 * Handles player avatars and avatar frames on the client. It decodes server messages 1935–1941
 * into a per-client State, draws the compact HUD and chat avatars from that State, and turns a
 * chosen JPG/PNG into a circular 96×96 PNG that is sent to the server in chunks. state() creates
 * each State on first use and rebinds it to the client's current player, and a change of player
 * object wipes all cached data. Profile and frame requests are deduplicated with flags, public
 * profiles are throttled per hero name, and UI refreshes are posted to the AWT event queue.
 * Resource sprites are cached in static synchronized maps shared by all clients.
 */
package game;

import app.ui.Sprite;
import app.ui.RenderCanvas;
import app.ui.ResourceLoader;
import app.ui.ImageLoader;
import app.ui.TextLabel;
import app.util.PacketBuffer;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class PlayerProfileClient {
    public static final String MARKER = "ANYING_PLAYER_PROFILE_V1";
    public static final String HUD_MARKER = "ANYING_COMPACT_CIRCULAR_PROFILE_HUD_V2";
    public static final String NO_PROFESSION_MARKER = "ANYING_PROFILE_HUD_NO_PROFESSION_V1";
    public static final String TURN_BADGE_MARKER = "ANYING_PROFILE_HUD_TURN_AND_LEVEL_BADGES_V1";
    public static final String SIX_DEFAULT_AVATARS_MARKER = "ANYING_PROFILE_SIX_CLASS_SEX_AVATARS_V1";
    public static final String CHUNKED_UPLOAD_MARKER = "ANYING_PROFILE_CHUNKED_UPLOAD_400_V2";
    public static final String PAYLOAD_COPY_MARKER = "ANYING_PROFILE_PAYLOAD_COPY_DIRECTION_V2";
    public static final String UPLOAD_GUIDANCE_MARKER = "ANYING_PROFILE_UPLOAD_GUIDANCE_V1";
    public static final String CHAT_PROFILE_MARKER =
            "ANYING_CHAT_PUBLIC_PROFILE_CACHE_V1";
    public static final String PUBLIC_SENTINEL_MARKER =
            "ANYING_PUBLIC_PROFILE_UNSIGNED_SENTINEL_V1";
    public static final String AVATAR_VISIBILITY_MARKER =
            "ANYING_AVATAR_IMMEDIATE_PUBLIC_V1";
    public static final String BASE_FRAME_FALLBACK_MARKER =
            "ANYING_BASE_FRAME_VISUAL_FALLBACK_V1";
    public static final String HERO_SWITCH_MARKER =
            "ANYING_PROFILE_HERO_SWITCH_INVALIDATION_V1";
    public static final String CHAT_SCALE_MARKER =
            "ANYING_CHAT_PROFILE_SCALE_TWO_THIRDS_V1";
    public static final String CHAT_ANIMATION_MARKER =
            "ANYING_CHAT_PROFILE_CONTINUOUS_ANIMATION_V1";
    public static final String ASYNC_SPRITE_GUARD_MARKER =
            "ANYING_PROFILE_ASYNC_SPRITE_GUARD_V1";
    /**
     * User-facing hints that match the limits enforced in code: MAX_SOURCE_BYTES for the chosen
     * file and the 4096-pixel edge check in decodeChecked.
     */
    public static final String UPLOAD_GUIDANCE_LINE1 =
            "支持JPG/PNG，文件不超过2MB";
    public static final String UPLOAD_GUIDANCE_LINE2 =
            "建议正方形；边长≤4096，不支持GIF/WebP";
    /**
     * Message type ids form one contiguous range, and handle claims every id in it, including ones
     * this class only sends (UPLOAD_AVATAR, EQUIP_FRAME, PUBLIC_PROFILE_REQUEST).
     */
    public static final int PROFILE = 1935;
    public static final int UPLOAD_AVATAR = 1936;
    public static final int FRAME_LIST = 1937;
    public static final int EQUIP_FRAME = 1938;
    public static final int RESULT = 1939;
    public static final int PUBLIC_PROFILE_REQUEST = 1940;
    public static final int PUBLIC_PROFILE = 1941;
    /**
     * HUD geometry in pixels: a 54 px avatar sits inside a 62 px frame cell, and the chat versions
     * are 36 px inside 41 px.
     */
    public static final int HUD_WIDTH = 168;
    public static final int HUD_HEIGHT = 66;
    public static final int AVATAR_SIZE = 96;
    public static final int HUD_AVATAR_SIZE = 54;
    public static final int HUD_FRAME_SIZE = 62;
    public static final int CHAT_AVATAR_SIZE = 36;
    public static final int CHAT_FRAME_SIZE = 41;
    /**
     * 2 MiB (2,097,152 bytes) caps the file the player picks, and 61,440 bytes caps both the
     * re-encoded PNG sent up and any avatar bytes received.
     */
    public static final int MAX_SOURCE_BYTES = 2 * 1024 * 1024;
    public static final int MAX_UPLOAD_BYTES = 60 * 1024;
    public static final int LEGACY_SINGLE_WRITE_BYTES = 8092;
    public static final int SERVER_INCOMPLETE_FRAME_BYTES = 512;
    /**
     * Each UPLOAD_CHUNK packet carries at most 400 image bytes after its 11-byte header.
     */
    public static final int MAX_UPLOAD_CHUNK = 400;
    /**
     * Sub-command byte written first in every UPLOAD_AVATAR packet.
     */
    public static final int UPLOAD_BEGIN = 1;
    public static final int UPLOAD_CHUNK = 2;
    public static final int UPLOAD_COMMIT = 3;
    public static final int UPLOAD_CANCEL = 4;
    /**
     * Values of the avatar state byte in a PROFILE message; avatarStateText turns 1 to 3 into
     * display text.
     */
    public static final int STATE_NONE = 0;
    public static final int STATE_PENDING = 1;
    public static final int STATE_APPROVED = 2;
    public static final int STATE_REJECTED = 3;
    public static final int MAX_PUBLIC_HERO_NAME = 24;
    /**
     * Minimum gap between two public profile requests for the same hero name.
     */
    public static final long PUBLIC_PROFILE_REFRESH_MS = 1000L;

    private static final String DEFAULT_AVATAR = "image/profile/avatar-default.png";
    /**
     * Indexed as [race][sex]; defaultAvatarPath bounds-checks both indices before reading.
     */
    private static final String[][] DEFAULT_AVATARS = new String[][] {
        new String[] { "image/profile/avatar-ranger-male.png",
            "image/profile/avatar-ranger-female.png" },
        new String[] { "image/profile/avatar-mage-male.png",
            "image/profile/avatar-mage-female.png" },
        new String[] { "image/profile/avatar-warrior-male.png",
            "image/profile/avatar-warrior-female.png" }
    };
    private static final String DEFAULT_FRAME = "image/profile/avatar-frame-0.png";
    private static final String LEVEL_BADGE = "image/profile/level-badge.png";
    /**
     * Keys are weakly held client objects, so a State can be collected once its client is
     * unreachable; state() also locks this map so that get-or-create is one step.
     */
    private static final Map STATES = Collections.synchronizedMap(new WeakHashMap());
    /**
     * Weak set of components already passed to installStatus; the value is the client they were
     * installed with.
     */
    private static final Map STATUS_COMPONENTS =
        Collections.synchronizedMap(new WeakHashMap());
    /**
     * FRAME_SPRITES and DEFAULT_AVATAR_SPRITES also store null results, so a missing resource is
     * looked up only once; CHAT_RESOURCE_SPRITES stores only accepted sprites, so rejected ones
     * are retried.
     */
    private static final Map FRAME_SPRITES = Collections.synchronizedMap(new HashMap());
    private static final Map DEFAULT_AVATAR_SPRITES =
        Collections.synchronizedMap(new HashMap());
    private static final Map CHAT_RESOURCE_SPRITES =
        Collections.synchronizedMap(new HashMap());
    /**
     * One badge sprite shared by both badges, loaded on first draw; volatile so a load on one
     * thread is visible to the others, and a race just loads it twice.
     */
    private static volatile Sprite levelBadge;
    /**
     * Component most recently installed; drawStatus copies it into the State so repaint knows what
     * to refresh.
     */
    private static volatile Component activeStatusComponent;

    private PlayerProfileClient() { }

    /**
     * Returns false only for ids outside the range, so the caller can route them elsewhere;
     * in-range ids return true even when decoding fails. The payload is cast to PacketBuffer, and
     * a wrong type ends in the catch-all.
     */
    public static boolean handle(Object client, int messageType, Object payload) {
        if (messageType < PROFILE || messageType > PUBLIC_PROFILE) {
            return false;
        }
        // Fetched before the try so the catch block can write a status; this call may also reset
        // the State when the player object changed.
        State state = state(client);
        try {
            PacketBuffer buffer = (PacketBuffer) payload;
            if (messageType == PROFILE) {
                // PROFILE layout: unsigned state byte, int version, int equipped frame id, int
                // length, then exactly length bytes of PNG.
                int avatarState = buffer.readUnsignedByte();
                int version = buffer.readInt();
                int frameId = buffer.readInt();
                int length = buffer.readInt();
                // Length must equal the bytes left, so short or trailing data rejects the message
                // before any State field changes.
                if (length < 0 || length > MAX_UPLOAD_BYTES || buffer.remaining() != length) {
                    throw new IllegalArgumentException("invalid avatar response length");
                }
                byte[] png = readPayloadBytes(buffer, length);
                state.avatarState = avatarState;
                state.frameId = frameId;
                // Sprites are rebuilt only on a new version or when no HUD sprite exists yet; e.g.
                // a repeat PROFILE with cached version 5 keeps the current sprites. Length 0
                // clears both so the default avatars are drawn.
                if (version != state.avatarVersion || state.avatarSprite == null) {
                    state.avatarVersion = version;
                    state.avatarSprite = length == 0 ? null : sprite(png, HUD_AVATAR_SIZE);
                    state.chatAvatarSprite = length == 0 ? null : sprite(png, CHAT_AVATAR_SIZE);
                }
                // Set even for an unrequested push, which stops requestIfNeeded from asking again.
                state.profileRequested = true;
                repaint(state);
                ChatMessageClient.profileUpdated(client, "");
            } else if (messageType == FRAME_LIST) {
                // FRAME_LIST: a count byte (0–255), then that many records; each record flagged as
                // equipped overwrites frameId, so if several are flagged the last one wins.
                int count = buffer.readUnsignedByte();
                ArrayList frames = new ArrayList();
                for (int index = 0; index < count; ++index) {
                    FrameData frame = new FrameData();
                    frame.id = buffer.readInt();
                    frame.name = buffer.readString();
                    frame.resource = buffer.readString();
                    frame.frameWidth = buffer.readUnsignedByte();
                    frame.frameHeight = buffer.readUnsignedByte();
                    frame.frameCount = buffer.readUnsignedByte();
                    frame.frameTime = buffer.readShort();
                    frame.itemId = buffer.readInt();
                    frame.owned = buffer.readBoolean();
                    frame.equipped = buffer.readBoolean();
                    if (frame.equipped) {
                        state.frameId = frame.id;
                    }
                    frames.add(frame);
                }
                // The list is built completely before it is assigned, so readers see either the
                // old list or the new one, never a partly filled one.
                state.frames = frames;
                state.framesRequested = true;
                repaint(state);
                ChatMessageClient.profileUpdated(client, "");
            } else if (messageType == RESULT) {
                // RESULT: on success the status is cleared so status() falls back to
                // avatarStateText; the server text is shown in green on success and red otherwise.
                boolean success = buffer.readBoolean();
                String text = buffer.readString();
                state.status = success ? "" : text;
                state.uploading = false;
                showNativeMessage(client, text, success ? 0xFF00FF00 : 0xFFFF0000);
                repaint(state);
            } else if (messageType == PUBLIC_PROFILE) {
                // PUBLIC_PROFILE layout; race and sex use 0xFF for "absent", which
                // decodeOptionalByte maps to -1.
                String heroName = buffer.readString();
                int race = decodeOptionalByte(buffer.readUnsignedByte());
                int sex = decodeOptionalByte(buffer.readUnsignedByte());
                int avatarVersion = buffer.readInt();
                int frameId = buffer.readInt();
                String frameResource = buffer.readString();
                int frameWidth = buffer.readUnsignedByte();
                int frameHeight = buffer.readUnsignedByte();
                int frameCount = buffer.readUnsignedByte();
                int frameTime = buffer.readShort();
                int length = buffer.readInt();
                // Frames must be 62×62 cells, 1–32 cells and 50–2000 ms per cell;
                // validPublicProfile covers name, race, sex, resource path and length. Any failure
                // rejects the whole message.
                if (!validPublicProfile(heroName, race, sex, frameResource, length)
                        || frameWidth != HUD_FRAME_SIZE || frameHeight != HUD_FRAME_SIZE
                        || frameCount < 1 || frameCount > 32
                        || frameTime < 50 || frameTime > 2000
                        || buffer.remaining() != length) {
                    throw new IllegalArgumentException(
                        "invalid public profile response"
                    );
                }
                byte[] png = readPayloadBytes(buffer, length);
                // An existing entry is reused and overwritten field by field; an empty
                // frameResource leaves frameData null, so no frame is drawn for that hero.
                PublicProfile profile = (PublicProfile) state.publicProfiles.get(heroName);
                if (profile == null) {
                    profile = new PublicProfile();
                }
                profile.heroName = heroName;
                profile.race = race;
                profile.sex = sex;
                profile.version = avatarVersion;
                profile.frameId = frameId;
                profile.frameResource = frameResource;
                profile.frameWidth = frameWidth;
                profile.frameHeight = frameHeight;
                profile.frameCount = frameCount;
                profile.frameTime = frameTime;
                profile.frameData = null;
                if (frameResource.length() > 0) {
                    profile.frameData = new FrameData();
                    profile.frameData.id = frameId;
                    profile.frameData.resource = frameResource;
                    profile.frameData.frameWidth = frameWidth;
                    profile.frameData.frameHeight = frameHeight;
                    profile.frameData.frameCount = frameCount;
                    profile.frameData.frameTime = frameTime;
                }
                // Unlike PROFILE, these sprites are decoded again on every message, whatever the
                // version.
                profile.avatarSprite = length == 0 ? null : sprite(png, HUD_AVATAR_SIZE);
                profile.chatAvatarSprite = length == 0
                    ? null : sprite(png, CHAT_AVATAR_SIZE);
                state.publicProfiles.put(heroName, profile);
                ChatMessageClient.profileUpdated(client, heroName);
            }
        } catch (Throwable throwable) {
            // For PUBLIC_PROFILE the chat is notified with an empty name; other types set an error
            // status and clear uploading. Fields assigned before the throw keep their new values.
            throwable.printStackTrace();
            if (messageType == PUBLIC_PROFILE) {
                ChatMessageClient.profileUpdated(client, "");
            } else {
                state.status = "头像数据读取失败";
                state.uploading = false;
                repaint(state);
            }
        }
        return true;
    }

    /**
     * Registers each component once; a repeat call for the same component returns before making it
     * active again. A new component becomes activeStatusComponent and gets the default cursor.
     */
    public static void installStatus(Component component, Object client) {
        if (component == null || client == null) {
            return;
        }
        synchronized (STATUS_COMPONENTS) {
            if (STATUS_COMPONENTS.containsKey(component)) {
                return;
            }
            STATUS_COMPONENTS.put(component, client);
        }
        activeStatusComponent = component;
        component.setCursor(Cursor.getDefaultCursor());
    }

    /**
     * Draws the HUD at fixed coordinates, reading the hero through public fields by reflection (a
     * missing field reads as 0 or ""). With no client found for the hero, it still draws using
     * default avatar and frame.
     */
    public static void drawStatus(RenderCanvas canvas, Object hero) {
        if (hero == null) {
            return;
        }
        Object client = PetClient.rootForHero(hero);
        State state = client == null ? null : state(client);
        if (state != null) {
            // The State is rebound to this hero before requesting, so a hero switch resets the
            // flags and the next requests go out for the new hero.
            bindHero(state, hero);
            state.statusComponent = activeStatusComponent;
            requestIfNeeded(client, state);
        }
        // The panel starts right of the avatar: 168 − 42 = 126 px wide and 50 px tall.
        int x1 = 42;
        int y1 = 7;
        int width = HUD_WIDTH - x1;
        int height = 50;
        canvas.shadeRect(x1, y1, width, height, 0xE0100D08);
        canvas.drawFrame(x1, y1, width, height, 0xFF181818);
        canvas.drawFrame(x1 + 1, y1 + 1, width - 2, height - 2, 0xFF6F6355);
        canvas.drawFrame(x1 + 3, y1 + 3, width - 6, height - 6, 0xFF2B2712);
        // Top highlight runs to x = 164, which is x1 + width − 4 = 42 + 126 − 4, the inner edge of
        // the third frame.
        canvas.drawLine(x1 + 3, y1 + 3, 164, y1 + 3, 0xFF9B9A8A);
        canvas.drawLine(x1 + 3, y1 + 4, 164, y1 + 4, 0xFF3F352C);
        drawAvatar(canvas, state, 2, 4);
        drawName(canvas, stringField(hero, "name"), 63, 10, 99);
        drawBar(canvas, 60, 25, 103, 10, intField(hero, "hp"), intField(hero, "maxHp"), true);
        drawBar(canvas, 60, 38, 103, 10, intField(hero, "mana"), intField(hero, "maxMana"), false);
        // Rebirth count with its suffix at the top-left corner, level badge at (43, 43) below the
        // avatar's right side.
        drawBadge(canvas, intField(hero, "rebirth") + "转", 0, 0);
        drawBadge(canvas, String.valueOf(intField(hero, "level")), 43, 43);
    }

    /**
     * Removes one trailing character at a time until the text fits maxWidth; if nothing fits, it
     * ends up empty.
     */
    private static void drawName(
        RenderCanvas canvas, String text, int x, int y, int maxWidth) {
        while (text.length() > 0 && TextLabel.measureText(text) > maxWidth) {
            text = text.substring(0, text.length() - 1);
        }
        canvas.drawString(text, x + 1, y + 1, 0xFF000000);
        canvas.drawString(text, x, y, 0xFFFFD461);
    }

    /**
     * Text is centred on x + 10 and drawn even when the badge sprite is missing; the black copy,
     * one pixel lower and to the right, acts as a shadow.
     */
    private static void drawBadge(
        RenderCanvas canvas, String text, int x, int y) {
        Sprite sprite = levelBadge;
        if (sprite == null) {
            sprite = ResourceLoader.DEFAULT.get(LEVEL_BADGE);
            levelBadge = sprite;
        }
        if (sprite != null) {
            canvas.drawSpriteAt(sprite, x, y);
        }
        int textX = x + 10 - TextLabel.measureText(text) / 2;
        canvas.drawString(text, textX + 1, y + 5, 0xFF000000);
        canvas.drawString(text, textX, y + 4, 0xFFFFFFFF);
    }

    /**
     * Clamps value to 0..max with max at least 1, so a zero max shows "0/1" and no fill. Fill is
     * (width − 4) × value / max; e.g. width 103, value 50, max 200 gives 99 × 50 / 200 = 24 px.
     */
    private static void drawBar(
        RenderCanvas canvas, int x, int y, int width, int height,
        int value, int max, boolean health) {
        if (value < 0) {
            value = 0;
        }
        if (max < 1) {
            max = 1;
        }
        if (value > max) {
            value = max;
        }
        canvas.shadeRect(x, y, width, height, 0xE00B0907);
        canvas.drawFrame(x, y, width, height, 0xFF181818);
        canvas.drawFrame(x + 1, y + 1, width - 2, height - 2, 0xFF6F6355);
        int fill = Math.max(0, (width - 4) * value / max);
        if (fill > 0) {
            canvas.shadeRect(
                x + 2, y + 2, fill, height - 4,
                health ? 0xFFF00000 : 0xFF0066FF
            );
            // Highlight along the top edge of the fill, exactly fill pixels long (from x + 2 to x
            // + 1 + fill).
            canvas.drawLine(
                x + 2, y + 2, x + 1 + fill, y + 2,
                health ? 0xFFFFA500 : 0xFF00CCFF
            );
        }
        // The label shows the clamped numbers, so a negative value prints as 0.
        String label = value + "/" + max;
        int textX = x + width / 2 - TextLabel.measureText(label) / 2;
        canvas.drawString(label, textX + 1, y, 0xFF000000);
        canvas.drawString(label, textX, y - 1, 0xFFFFFFFF);
    }

    /**
     * Uses the same avatar fallback as the HUD, without the frame.
     */
    static void drawPanelAvatar(
        RenderCanvas canvas, Object client, int x, int y) {
        State state = state(client);
        Sprite sprite = state.avatarSprite;
        if (sprite == null) {
            sprite = defaultAvatarSprite(defaultAvatarPath(state));
        }
        drawSpriteWhenReady(canvas, sprite, x + 3, y + 2);
    }

    /**
     * State is null when drawStatus found no client; then frameData(null) still gives the built-in
     * frame 0. The frame is drawn 4 px left and 5 px above the avatar, which centres the 54 px
     * avatar horizontally in the 62 px cell.
     */
    private static void drawAvatar(
        RenderCanvas canvas, State state, int x, int y) {
        Sprite avatar = state == null ? null : state.avatarSprite;
        if (avatar == null) {
            avatar = defaultAvatarSprite(defaultAvatarPath(state));
        }
        drawSpriteWhenReady(canvas, avatar, x + 3, y + 2);
        FrameData frame = frameData(state);
        if (frame != null) {
            drawFrame(canvas, frameSprite(frame.resource), frame, x - 1, y - 3, false);
        }
    }

    /**
     * The own hero uses this client's State; others use the public profile cache, which this
     * method only reads. Avatar fallback order: decoded sprite, race/sex default in its -chat
     * variant, generic default in its -chat variant; a null result is simply not drawn.
     */
    public static void drawChatAvatar(
            RenderCanvas canvas, Object client,
            String heroName, int x, int y) {
        State state = state(client);
        FrameData frame = null;
        Sprite avatar;
        if (isSelf(client, heroName)) {
            avatar = state.chatAvatarSprite;
            if (avatar == null) {
                avatar = chatResourceSprite(
                        defaultAvatarPath(state), CHAT_AVATAR_SIZE);
                if (avatar == null) {
                    avatar = chatResourceSprite(
                            DEFAULT_AVATAR, CHAT_AVATAR_SIZE);
                }
            }
            frame = frameData(state);
        } else {
            // An unknown hero has no profile, so race and sex are -1 and defaultAvatarPath returns
            // the generic default.
            PublicProfile profile = (PublicProfile) state.publicProfiles.get(heroName);
            avatar = profile == null ? null : profile.chatAvatarSprite;
            if (avatar == null) {
                avatar = chatResourceSprite(defaultAvatarPath(profile == null
                                ? -1 : profile.race,
                        profile == null ? -1 : profile.sex),
                        CHAT_AVATAR_SIZE);
                if (avatar == null) {
                    avatar = chatResourceSprite(DEFAULT_AVATAR, CHAT_AVATAR_SIZE);
                }
            }
            if (profile != null) {
                frame = profile.frameData;
            }
        }
        // 3 px inset centres the 36 px avatar in the 41 px chat frame (5 px spare).
        drawSpriteWhenReady(canvas, avatar, x + 3, y + 3);
        if (frame != null) {
            drawFrame(canvas, chatResourceSprite(frame.resource,
                            CHAT_FRAME_SIZE, frame.frameCount),
                    frame, x, y, true);
        }
    }

    /**
     * Compares with the name of client.getPlayer() by reflection; only if that call throws does it
     * use the hero cached in State. A null player gives an empty name and skips the fallback.
     */
    public static boolean isSelf(Object client, String heroName) {
        if (client == null || heroName == null) {
            return false;
        }
        try {
            Object hero = client.getClass().getMethod("getPlayer").invoke(client);
            return heroName.equals(stringField(hero, "name"));
        } catch (Throwable ignored) {
            State state = (State) STATES.get(client);
            return state != null && state.hero != null
                    && heroName.equals(stringField(state.hero, "name"));
        }
    }
    /**
     * Number of animation cells for a chat line's frame, never below 1; it reads STATES directly,
     * so it creates no State and returns 1 when there is none.
     */
    static int chatFrameCount(Object client, String heroName) {
        State state = (State) STATES.get(client);
        if (state == null) {
            return 1;
        }
        FrameData frame = null;
        if (isSelf(client, heroName)) {
            frame = frameData(state);
        } else {
            synchronized (state.publicProfiles) {
                PublicProfile profile = (PublicProfile) state.publicProfiles.get(heroName);
                if (profile != null) {
                    frame = profile.frameData;
                }
            }
        }
        return frame == null ? 1 : Math.max(1, frame.frameCount);
    }
    public static boolean animatedChatFrameCount(int frameCount) {
        return frameCount > 1;
    }
    /**
     * True when the current hero has a public int field gmLevel above zero.
     */
    public static boolean currentHeroIsGm(Object client) {
        Object hero = currentHeroObject(client);
        return hero != null && intField(hero, "gmLevel") > 0;
    }

    /**
     * Prefers the live player, then the hero cached in State, then "".
     */
    public static String currentHeroName(Object client) {
        if (client == null) {
            return "";
        }
        Object hero = currentHeroObject(client);
        if (hero != null) {
            return stringField(hero, "name");
        }
        State state = (State) STATES.get(client);
        return state == null || state.hero == null
                ? ""
                : stringField(state.hero, "name");
    }

    /**
     * The own name goes through the once-only PROFILE and FRAME_LIST requests; other names are
     * sent at most once per PUBLIC_PROFILE_REFRESH_MS. E.g. calls at 0 ms and 600 ms send once,
     * and a call at 1000 ms sends again.
     */
    public static void requestChatProfile(
            Object client, String heroName) {
        if (!validHeroName(heroName)) {
            return;
        }
        if (isSelf(client, heroName)) {
            requestProfile(client);
            requestFrames(client);
            return;
        }
        State state = state(client);
        long now = System.currentTimeMillis();
        Long lastRequest =
                (Long) state.publicRequestedAt.get(heroName);
        if (lastRequest != null
                && now - lastRequest.longValue()
                        < PUBLIC_PROFILE_REFRESH_MS) {
            return;
        }
        // The timestamp is recorded before sending and removed if the send fails, so a failed
        // request can be retried at once.
        state.publicRequestedAt.put(heroName, new Long(now));
        PacketBuffer buffer = new PacketBuffer(64);
        buffer.writeString(heroName);
        if (!PetClient.sendPacket(
                client, PUBLIC_PROFILE_REQUEST, buffer)) {
            state.publicRequestedAt.remove(heroName);
        }
    }

    /**
     * Accepts 1–24 characters with nothing that trim() would strip at either end and no ISO
     * control characters; the same check guards names in received public profiles.
     */
    public static boolean validHeroName(String heroName) {
        if (heroName == null || heroName.length() == 0
                || heroName.length() > MAX_PUBLIC_HERO_NAME
                || !heroName.equals(heroName.trim())) {
            return false;
        }
        for (int index = 0; index < heroName.length(); ++index) {
            if (Character.isISOControl(heroName.charAt(index))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 0xFF means "not set" and becomes -1; any other byte passes through unchanged.
     */
    public static int decodeOptionalByte(int value) {
        return value == 0xFF ? -1 : value;
    }

    /**
     * race 0–2 and sex 0–1 match the DEFAULT_AVATARS table; a frame path must be empty or sit
     * under image/profile/ and end in .png; avatar length must be 0–61,440.
     */
    public static boolean validPublicProfile(
            String heroName, int race, int sex,
            String frameResource, int avatarLength) {
        return validHeroName(heroName)
                && (race == -1 || race >= 0 && race < 3)
                && (sex == -1 || sex >= 0 && sex < 2)
                && frameResource != null
                && (frameResource.length() == 0 || frameResource.startsWith("image/profile/")
                    && frameResource.endsWith(".png"))
                && avatarLength >= 0
                && avatarLength <= MAX_UPLOAD_BYTES;
    }

    /**
     * Picks the frame to draw: the listed frame with the equipped id (negative treated as 0), else
     * a listed frame 0, else the built-in default when the id is 0, else null. Entries with an
     * empty resource are skipped. E.g. id 7 with only frames 0 and 3 listed gives frame 0; id −1
     * with an empty list gives the built-in frame.
     */
    private static FrameData frameData(State state) {
        int frameId = visualFrameId(state == null ? -1 : state.frameId);
        FrameData baseFrame = null;
        if (state != null && state.frames != null) {
            for (int index = 0; index < state.frames.size(); ++index) {
                FrameData frame = (FrameData) state.frames.get(index);
                if (frame.id == 0 && frame.resource.length() > 0) {
                    baseFrame = frame;
                }
                if (frame.id == frameId && frame.resource.length() > 0) {
                    return frame;
                }
            }
        }
        if (baseFrame != null) {
            return baseFrame;
        }
        // The built-in frame has the FrameData defaults: one cell, 120 ms.
        if (frameId == 0) {
            FrameData frame = new FrameData();
            frame.id = 0;
            frame.resource = DEFAULT_FRAME;
            return frame;
        }
        return null;
    }

    /**
     * −1 means no equipped frame is known yet and is drawn as frame 0.
     */
    public static int visualFrameId(int equippedFrameId) {
        return equippedFrameId < 0 ? 0 : equippedFrameId;
    }

    /**
     * Reads public int fields classIndex and genderIndex; missing fields read as 0 and select
     * DEFAULT_AVATARS[0][0].
     */
    private static String defaultAvatarPath(State state) {
        if (state == null || state.hero == null) {
            return DEFAULT_AVATAR;
        }
        return defaultAvatarPath(
                intField(state.hero, "classIndex"),
                intField(state.hero, "genderIndex"));
    }

    public static String defaultAvatarPath(int race, int sex) {
        if (race < 0 || race >= DEFAULT_AVATARS.length
                || sex < 0 || sex >= DEFAULT_AVATARS[race].length) {
            return DEFAULT_AVATAR;
        }
        return DEFAULT_AVATARS[race][sex];
    }

    /**
     * A missing resource is replaced by the generic default, and the result is cached under the
     * requested path, including a null result, so failed loads are not retried.
     */
    private static Sprite defaultAvatarSprite(String resource) {
        synchronized (DEFAULT_AVATAR_SPRITES) {
            if (DEFAULT_AVATAR_SPRITES.containsKey(resource)) {
                return (Sprite) DEFAULT_AVATAR_SPRITES.get(resource);
            }
            Sprite sprite = ResourceLoader.DEFAULT.get(resource);
            if (sprite == null && !DEFAULT_AVATAR.equals(resource)) {
                sprite = ResourceLoader.DEFAULT.get(DEFAULT_AVATAR);
            }
            DEFAULT_AVATAR_SPRITES.put(resource, sprite);
            return sprite;
        }
    }

    /**
     * Caches every lookup, including a null result, under the resource path.
     */
    private static Sprite frameSprite(String resource) {
        synchronized (FRAME_SPRITES) {
            if (FRAME_SPRITES.containsKey(resource)) {
                return (Sprite) FRAME_SPRITES.get(resource);
            }
            Sprite sprite = ResourceLoader.DEFAULT.get(resource);
            FRAME_SPRITES.put(resource, sprite);
            return sprite;
        }
    }

    private static Sprite chatResourceSprite(String resource, int size) {
        return chatResourceSprite(resource, size, 1);
    }

    /**
     * Loads the -chat variant and accepts it only when it is size × frameCount wide and size high;
     * e.g. a 4-cell frame needs 164×41. The cache key is the path alone, so a path accepted once
     * is returned again whatever size later calls pass.
     */
    private static Sprite chatResourceSprite(
            String resource, int size, int frameCount) {
        String path = chatResourcePath(resource);
        synchronized (CHAT_RESOURCE_SPRITES) {
            if (CHAT_RESOURCE_SPRITES.containsKey(path)) {
                return (Sprite) CHAT_RESOURCE_SPRITES.get(path);
            }
            Sprite sprite = ResourceLoader.DEFAULT.get(path);
            if (sprite != null
                    && (sprite.getWidth() != size * frameCount
                    || sprite.getHeight() != size)) {
                sprite = null;
            }
            if (sprite != null) {
                CHAT_RESOURCE_SPRITES.put(path, sprite);
            }
            return sprite;
        }
    }

    /**
     * Maps "x.png" to "x-chat.png"; null or a non-.png path gives "", which the loader is then
     * asked for.
     */
    public static String chatResourcePath(String resource) {
        if (resource == null || !resource.endsWith(".png")) {
            return "";
        }
        return resource.substring(0, resource.length() - 4)
                + "-chat.png";
    }

    /**
     * Cells sit side by side from x = 0; the cell shown is (now / time) % count, with time at
     * least 50 ms. E.g. 4 cells at 120 ms at now = 1,000,000 gives 8333 % 4 = 1, source x = 62.
     */
    private static void drawFrame(
            RenderCanvas canvas, Sprite sprite, FrameData frame,
            int x, int y, boolean chat) {
        if (!spriteReadyForTest(sprite) || frame == null) {
            return;
        }
        int count = Math.max(1, frame.frameCount);
        int time = Math.max(50, frame.frameTime);
        int frameSize = chat ? CHAT_FRAME_SIZE : HUD_FRAME_SIZE;
        int current = (int) (System.currentTimeMillis() / time % count);
        try {
            canvas.drawSpriteRegion(
                    sprite, x, y, current * frameSize, 0,
                    frameSize, frameSize
            );
        } catch (NullPointerException incompleteSprite) {
            // Sprite not fully loaded yet; skip drawing.
        }
    }

    private static void drawSpriteWhenReady(
            RenderCanvas canvas, Sprite sprite, int x, int y) {
        if (!spriteReadyForTest(sprite)) {
            return;
        }
        try {
            canvas.drawSpriteAt(sprite, x, y);
        } catch (NullPointerException incompleteSprite) {
            // Sprite not fully loaded yet; skip drawing.
        }
    }

    /**
     * Ready means the Sprite's private tiles array, read by reflection, is non-empty and has no
     * null row. Null, non-Sprite values and any reflection failure count as not ready, so nothing
     * is drawn.
     */
    public static boolean spriteReadyForTest(Object value) {
        if (!(value instanceof Sprite)) {
            return false;
        }
        try {
            Field field = Sprite.class.getDeclaredField("tiles");
            field.setAccessible(true);
            short[][] rows = (short[][]) field.get(value);
            if (rows == null || rows.length == 0) {
                return false;
            }
            for (int row = 0; row < rows.length; ++row) {
                if (rows[row] == null) {
                    return false;
                }
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Called on every HUD draw; the flags keep this to one request each until a send fails or the
     * hero changes.
     */
    private static void requestIfNeeded(Object client, State state) {
        if (!state.profileRequested) {
            requestProfile(client);
        }
        if (!state.framesRequested) {
            requestFrames(client);
        }
    }

    /**
     * The flag is set before sending so a nested call does not send twice, and it is cleared on
     * failure so the next draw retries; only bindHero clears it after a success.
     */
    public static void requestProfile(Object client) {
        State state = state(client);
        if (state.profileRequested) {
            return;
        }
        state.profileRequested = true;
        if (!PetClient.sendPacket(client, PROFILE, null)) {
            state.profileRequested = false;
        }
    }

    public static void requestFrames(Object client) {
        State state = state(client);
        if (state.framesRequested) {
            return;
        }
        state.framesRequested = true;
        if (!PetClient.sendPacket(client, FRAME_LIST, null)) {
            state.framesRequested = false;
        }
    }

    /**
     * Ownership is checked against the cached frame list; the local frameId is not changed here,
     * only by a later PROFILE or FRAME_LIST message.
     */
    public static void equipFrame(Object client, int frameId) {
        FrameData frame = findFrame(client, frameId);
        if (frame == null || !frame.owned) {
            showNativeMessage(
                    client,
                    "尚未获得这个头像框",
                    0xffff0000
            );
            return;
        }
        PacketBuffer buffer = new PacketBuffer(4);
        buffer.writeInt(frameId);
        PetClient.sendPacket(client, EQUIP_FRAME, buffer);
    }

    /**
     * Everything runs on the AWT event thread: the load dialog blocks until the player chooses,
     * then reading, decoding, encoding and sending happen there too. Any failure is shown as the
     * exception's message, or a generic text when it has none.
     */
    public static void chooseAndUpload(final Object client) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                try {
                    Frame parent = visibleFrame();
                    FileDialog dialog = new FileDialog(
                            parent, "选择玩家头像（JPG/PNG）", FileDialog.LOAD
                    );
                    dialog.setFilenameFilter(new FilenameFilter() {
                        public boolean accept(File directory, String name) {
                            String lower = name.toLowerCase();
                            return lower.endsWith(".png")
                                    || lower.endsWith(".jpg")
                                    || lower.endsWith(".jpeg");
                        }
                    });
                    dialog.setVisible(true);
                    if (dialog.getFile() == null) {
                        return;
                    }
                    // The size is checked again here because the filename filter limits only which
                    // names are listed.
                    File file = new File(dialog.getDirectory(), dialog.getFile());
                    if (!file.isFile() || file.length() <= 0L
                            || file.length() > MAX_SOURCE_BYTES) {
                        throw new IllegalArgumentException(
                            "请选择不超过2MB的有效JPG或PNG图片"
                        );
                    }
                    // normalizeAvatar always yields a 96×96 PNG; only its encoded size can still
                    // exceed 61,440 bytes.
                    byte[] rendered = normalizeAvatar(read(file));
                    if (rendered.length > MAX_UPLOAD_BYTES) {
                        throw new IllegalArgumentException(
                            "头像处理后仍然过大，请换一张图片"
                        );
                    }
                    // uploading stays true until a RESULT message, a decoding error or a failed
                    // send clears it.
                    State state = state(client);
                    state.uploading = true;
                    state.status = "正在上传头像...";
                    repaint(state);
                    if (!sendAvatarChunks(client, rendered)) {
                        state.uploading = false;
                        state.status = "头像上传请求发送失败";
                        repaint(state);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    showNativeMessage(
                            client,
                            throwable.getMessage() == null
                            ? "头像读取失败" : throwable.getMessage(),
                            0xffff0000
                    );
                }
            }
        });
    }
    /**
     * Sends BEGIN (byte, id, total length = 9 bytes), then CHUNKs (byte, id, offset, short length
     * = 11-byte header plus data), then COMMIT (byte, id). E.g. 1000 bytes go as 400, 400 and 200
     * at offsets 0, 400 and 800. A failed BEGIN returns without CANCEL; a failed chunk or COMMIT
     * sends CANCEL, whose result is ignored.
     */
    private static boolean sendAvatarChunks(Object client, byte[] avatar) {
        // Upload id from the clock XOR the array's identity hash; 0 is replaced by 1 so the id is
        // never zero.
        int uploadId = (int) (System.currentTimeMillis() ^ System.identityHashCode(avatar));
        if (uploadId == 0) {
            uploadId = 1;
        }
        int chunks = uploadChunkCount(avatar.length);
        ClientDiagnostics.info("avatar-upload bytes=" + avatar.length + " chunks=" + chunks);

        PacketBuffer begin = new PacketBuffer(9);
        begin.writeByte(UPLOAD_BEGIN);
        begin.writeInt(uploadId);
        begin.writeInt(avatar.length);
        if (!PetClient.sendPacket(client, UPLOAD_AVATAR, begin)) {
            return false;
        }

        for (int offset = 0; offset < avatar.length; ) {
            int length = Math.min(MAX_UPLOAD_CHUNK, avatar.length - offset);
            byte[] part = new byte[length];
            System.arraycopy(avatar, offset, part, 0, length);
            PacketBuffer chunk = new PacketBuffer(length + 11);
            chunk.writeByte(UPLOAD_CHUNK);
            chunk.writeInt(uploadId);
            chunk.writeInt(offset);
            chunk.writeShort(length);
            chunk.writeBytes(part);
            if (!PetClient.sendPacket(client, UPLOAD_AVATAR, chunk)) {
                sendUploadCancel(client, uploadId);
                return false;
            }
            offset += length;
        }

        PacketBuffer commit = new PacketBuffer(5);
        commit.writeByte(UPLOAD_COMMIT);
        commit.writeInt(uploadId);
        if (!PetClient.sendPacket(client, UPLOAD_AVATAR, commit)) {
            sendUploadCancel(client, uploadId);
            return false;
        }
        return true;
    }

    private static void sendUploadCancel(Object client, int uploadId) {
        PacketBuffer cancel = new PacketBuffer(5);
        cancel.writeByte(UPLOAD_CANCEL);
        cancel.writeInt(uploadId);
        PetClient.sendPacket(client, UPLOAD_AVATAR, cancel);
    }

    /**
     * Rounds up; e.g. 801 bytes → (801 + 399) / 400 = 3 chunks; zero or negative gives 0.
     */
    public static int uploadChunkCount(int totalBytes) {
        return totalBytes <= 0
                ? 0 : (totalBytes + MAX_UPLOAD_CHUNK - 1)
                        / MAX_UPLOAD_CHUNK;
    }

    public static int maximumUploadWireFrameBytes() {
        // Largest upload chunk frame on the wire.
        return 415;
    }

    /**
     * Checks the byte count, decodes, crops a centred square, scales it to 96×96 inside a circular
     * clip and encodes it as PNG.
     */
    public static byte[] normalizeAvatar(byte[] original) throws Exception {
        if (original == null || original.length == 0
                || original.length > MAX_SOURCE_BYTES) {
            throw new IllegalArgumentException("头像文件无效");
        }
        BufferedImage source = decodeChecked(original, MAX_SOURCE_BYTES);
        BufferedImage scaled = circularScale(source, AVATAR_SIZE);
        source.flush();
        ByteArrayOutputStream output = new ByteArrayOutputStream(32768);
        ImageIO.write(scaled, "png", output);
        scaled.flush();
        return output.toByteArray();
    }

    /**
     * Uses the first ImageIO reader for the stream and accepts only PNG or JPEG format names.
     * Width and height come from the header before full decoding, so an image above 4096 px is
     * rejected before its pixels are read. Reader and stream are released in finally.
     */
    private static BufferedImage decodeChecked(
        byte[] content, int maxSourceBytes) throws Exception {
        if (content == null || content.length <= 0
                || content.length > maxSourceBytes) {
            throw new IllegalArgumentException("头像文件无效");
        }
        ImageInputStream input =
                ImageIO.createImageInputStream(new ByteArrayInputStream(content));
        if (input == null) {
            throw new IllegalArgumentException("头像文件无效");
        }
        ImageReader reader = null;
        try {
            Iterator readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IllegalArgumentException("只支持JPG或PNG图片");
            }
            reader = (ImageReader) readers.next();
            String format = reader.getFormatName();
            if (!"PNG".equalsIgnoreCase(format)
                    && !"JPEG".equalsIgnoreCase(format)
                    && !"JPG".equalsIgnoreCase(format)) {
                throw new IllegalArgumentException("只支持JPG或PNG图片");
            }
            // Seek-forward-only with metadata ignored; only image 0 is read.
            reader.setInput(input, true, true);
            int width = reader.getWidth(0);
            int height = reader.getHeight(0);
            if (width <= 0 || height <= 0 || width > 4096 || height > 4096) {
                throw new IllegalArgumentException(
                    "图片尺寸无效，宽和高都不能超过4096像素"
                );
            }
            BufferedImage image = reader.read(0);
            if (image == null) {
                throw new IllegalArgumentException("头像解码失败");
            }
            return image;
        } finally {
            if (reader != null) {
                reader.dispose();
            }
            input.close();
        }
    }

    /**
     * Crops the centred square of side min(width, height); e.g. 300×200 gives edge 200, sourceX
     * 50, sourceY 0. Pixels outside the inscribed circle stay fully transparent in the ARGB
     * target.
     */
    private static BufferedImage circularScale(
        BufferedImage source, int targetSize) {
        int edge = Math.min(source.getWidth(), source.getHeight());
        int sourceX = (source.getWidth() - edge) / 2;
        int sourceY = (source.getHeight() - edge) / 2;
        BufferedImage target = new BufferedImage(
                targetSize, targetSize, BufferedImage.TYPE_INT_ARGB
        );
        Graphics2D graphics = target.createGraphics();
        try {
            graphics.setRenderingHint(
                RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR
            );
            graphics.setRenderingHint(
                RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON
            );
            graphics.setClip(new Ellipse2D.Float(0.0f, 0.0f, targetSize, targetSize));
            graphics.drawImage(
                source, 0, 0, targetSize, targetSize,
                sourceX, sourceY, sourceX + edge, sourceY + edge, null
            );
        } finally {
            graphics.dispose();
        }
        return target;
    }

    /**
     * Decodes with the upload cap, scales with the circular crop, then polls ImageLoader up to 200
     * times at 5 ms, blocking the caller for about a second at most; it may still return null.
     */
    private static Sprite sprite(byte[] png, int size) throws Exception {
        BufferedImage image = decodeChecked(png, MAX_UPLOAD_BYTES);
        if (image == null) {
            return null;
        }
        BufferedImage scaled = circularScale(image, size);
        image.flush();
        ImageLoader loader = new ImageLoader(scaled);
        int attempts = 0;
        while (loader.getSprite() == null && attempts++ < 200) {
            Thread.sleep(5L);
        }
        scaled.flush();
        return loader.getSprite();
    }

    /**
     * Zero length returns an empty array without touching the buffer; otherwise the next length
     * bytes are copied into a new array the caller owns.
     */
    public static byte[] readPayloadBytes(
        PacketBuffer buffer, int length) {
        if (length == 0) {
            return new byte[0];
        }
        PacketBuffer imported = new PacketBuffer(length);
        imported.copyFrom(buffer, length);
        byte[] result = new byte[length];
        System.arraycopy(imported.data(), 0, result, 0, length);
        return result;
    }

    /**
     * Loops because a single read may return fewer bytes; end of stream before the array is full
     * is an error. The int cast relies on the caller's 2 MiB limit.
     */
    private static byte[] read(File file) throws Exception {
        FileInputStream input = new FileInputStream(file);
        try {
            byte[] result = new byte[(int) file.length()];
            for (int offset = 0; offset < result.length; ) {
                int count = input.read(result, offset, result.length - offset);
                if (count < 0) {
                    throw new IllegalArgumentException("头像文件读取不完整");
                }
                offset += count;
            }
            return result;
        } finally {
            input.close();
        }
    }

    /**
     * First visible frame, or null if none is visible; it is only used as the owner of the file
     * dialog.
     */
    private static Frame visibleFrame() {
        Frame[] frames = Frame.getFrames();
        for (int index = 0; index < frames.length; ++index) {
            if (frames[index].isVisible()) {
                return frames[index];
            }
        }
        return null;
    }

    /**
     * Only public fields (getField, inherited ones included); a missing or non-numeric field, or a
     * null object, reads as 0.
     */
    private static int intField(Object value, String name) {
        try {
            return value.getClass().getField(name).getInt(value);
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * A null value, missing field or null object reads as ""; anything else goes through
     * String.valueOf.
     */
    private static String stringField(Object value, String name) {
        try {
            Object result = value.getClass().getField(name).get(value);
            return result == null ? "" : String.valueOf(result);
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Returns a copy, so callers can iterate while handle replaces the list; there is no State yet
     * → empty list.
     */
    static List frames(Object client) {
        State state = (State) STATES.get(client);
        return state == null || state.frames == null
                ? Collections.EMPTY_LIST : new ArrayList(state.frames);
    }

    /**
     * Linear search of that copy; the first entry with the id wins.
     */
    static FrameData findFrame(Object client, int frameId) {
        List frames = frames(client);
        for (int index = 0; index < frames.size(); ++index) {
            FrameData frame = (FrameData) frames.get(index);
            if (frame.id == frameId) {
                return frame;
            }
        }
        return null;
    }

    /**
     * Priority: no State → loading text; uploading; explicit status (error or result text); avatar
     * state text; else "no custom avatar". Reads STATES directly and creates nothing.
     */
    static String status(Object client) {
        State state = (State) STATES.get(client);
        if (state == null) {
            return "正在读取头像资料...";
        }
        if (state.uploading) {
            return "正在上传头像...";
        }
        if (state.status != null && state.status.length() > 0) {
            return state.status;
        }
        String avatarState = avatarStateText(state.avatarState);
        if (avatarState.length() > 0) {
            return avatarState;
        }
        return "尚未上传自定义头像";
    }

    /**
     * Only 1 to 3 have text; any other value gives "".
     */
    public static String avatarStateText(int state) {
        if (state == 1) {
            return "头像状态升级中，请重新登录";
        }
        if (state == 2) {
            return "头像已上传（其他玩家可见）";
        }
        if (state == 3) {
            return "头像已被管理员下架，当前显示默认头像";
        }
        return "";
    }

    /**
     * Raw stored id: −1 after a reset or before any data, 0 when no State exists.
     */
    static int equippedFrame(Object client) {
        State state = (State) STATES.get(client);
        return state == null ? 0 : state.frameId;
    }

    /**
     * Get-or-create under the STATES lock, then rebinds to the current player, so any call can
     * wipe the cached data if the player object changed.
     */
    private static State state(Object client) {
        synchronized (STATES) {
            State state = (State) STATES.get(client);
            if (state == null) {
                state = new State();
                state.root = client;
                STATES.put(client, state);
            }
            Object currentHero = currentHeroObject(client);
            if (currentHero != null) {
                bindHero(state, currentHero);
            }
            return state;
        }
    }

    /**
     * Identity comparison: a new player object with the same name still counts as a change.
     */
    public static boolean heroChanged(Object currentHero, Object newHero) {
        return currentHero != newHero;
    }
    /**
     * Resets every hero-specific field to its initial value, so no data from the previous hero is
     * drawn; root and statusComponent are kept.
     */
    private static void bindHero(State state, Object hero) {
        if (state == null || hero == null
                || !heroChanged(state.hero, hero)) {
            return;
        }
        state.hero = hero;
        state.avatarState = STATE_NONE;
        state.avatarVersion = 0;
        state.frameId = -1;
        state.avatarSprite = null;
        state.chatAvatarSprite = null;
        state.frames = Collections.EMPTY_LIST;
        state.profileRequested = false;
        state.framesRequested = false;
        state.uploading = false;
        state.status = "";
        state.publicProfiles.clear();
        state.publicRequestedAt.clear();
    }

    /**
     * Reflective client.getPlayer(); any failure, including a missing method, gives null.
     */
    private static Object currentHeroObject(Object client) {
        if (client == null) {
            return null;
        }
        try {
            return client.getClass().getMethod("getPlayer").invoke(client);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * statusComponent is read when the task runs, not when it is posted; the panel is told about
     * the change through the State's root client.
     */
    private static void repaint(final State state) {
        EventQueue.invokeLater(new Runnable() {
            public void run() {
                if (state.statusComponent != null) {
                    state.statusComponent.repaint();
                }
                PlayerProfilePanel.dataChanged(state.root);
            }
        });
    }

    /**
     * Calls client.getNotifier().show(String, int) by reflection; empty or null text shows
     * nothing, and failures are only printed.
     */
    private static void showNativeMessage(
        Object client, String text, int color) {
        if (text == null || text.length() == 0) {
            return;
        }
        try {
            Object ui = client.getClass().getMethod("getNotifier").invoke(client);
            ui.getClass().getMethod("show", new Class[] {
                String.class, int.class
            }).invoke(ui, new Object[] { text, new Integer(color) });
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * One frame entry as sent in FRAME_LIST, or built from a public profile; drawFrame takes the
     * cell size from HUD_FRAME_SIZE or CHAT_FRAME_SIZE rather than from frameWidth and
     * frameHeight.
     */
    public static final class FrameData {
        public int id;
        public int itemId;
        public String name = "";
        public String resource = "";
        public int frameWidth = HUD_FRAME_SIZE;
        public int frameHeight = HUD_FRAME_SIZE;
        public int frameCount = 1;
        public int frameTime = 120;
        public boolean owned;
        public boolean equipped;
    }

    /**
     * Per-client data, reached only through state() or STATES; handle and the drawing code may
     * reach it from different threads.
     */
    private static final class State {
        Object root;
        Object hero;
        Component statusComponent;
        int avatarState;
        int avatarVersion;
        /**
         * −1 means no equipped frame is known; visualFrameId draws it as 0.
         */
        int frameId = -1;
        Sprite avatarSprite;
        Sprite chatAvatarSprite;
        List frames = Collections.EMPTY_LIST;
        boolean profileRequested;
        boolean framesRequested;
        boolean uploading;
        String status = "";
        /**
         * Both maps are keyed by hero name: decoded public profiles, and last request time in ms
         * for throttling; bindHero clears both.
         */
        Map publicProfiles = new HashMap();
        Map publicRequestedAt = new HashMap();
    }
    /**
     * Cached profile of another hero as received in PUBLIC_PROFILE; only frameData and the sprites
     * are read when drawing.
     */
    private static final class PublicProfile {
        String heroName = "";
        int race = -1;
        int sex = -1;
        int version;
        int frameId = -1;
        String frameResource = "";
        int frameWidth = HUD_FRAME_SIZE;
        int frameHeight = HUD_FRAME_SIZE;
        int frameCount = 1;
        int frameTime = 120;
        FrameData frameData;
        Sprite avatarSprite;
        Sprite chatAvatarSprite;
    }
}
