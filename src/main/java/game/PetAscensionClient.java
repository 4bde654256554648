/*
 * Client side of pet ascension: observe consumes status and sync packets, parses a list of pet id
 * and stage pairs into STAGES per game root, and hands status packets to PetAscensionPanel on the
 * AWT event thread. Other code reads those stages through stage, stamps them onto pet display data
 * with applyVisualData, and draws the looping ascension effect with drawTurnBack and
 * drawTurnFront. Static tables give the level, stone and bonus figures for each stage.
 */
package game;

import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.util.PacketBuffer;
import app.sprite.UnitSprite;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class PetAscensionClient {

  public static final String MARKER = "ANYING_PET_ASCENSION_CLIENT_V1";
  public static final int STATUS = 3203;
  public static final int ASCEND = 3204;
  public static final int SYNC = 3205;
  public static final int SYNC_REQUEST = 3206;
  public static final int STONE = 1334002701;
  public static final int MAX_STAGE = 6;
  public static final int RESET_LEVEL = 30;

  private static final int[] FRAMES = {0, 8, 8, 8, 16, 8, 21};
  private static final Map STAGES = Collections.synchronizedMap(new WeakHashMap());
  private static final Map LAST_SYNC = Collections.synchronizedMap(new WeakHashMap());
  /**
   * Last non-null root passed to observe; applyVisualData reads stages from it.
   */
  private static volatile Object activeRoot;
  private static volatile Field ascensionField;

  private PetAscensionClient() {
  }

  public static final class Status {
    public int nonce;
    public int ownerTurns;
    public String message;
  }

  /**
   * Returns true for STATUS and SYNC, whose bodies it consumes even when parsing fails, and false
   * for every other type; type 1901 also triggers a throttled sync request.
   */
  public static boolean observe(final Object root, int type, Object body) {
    if (root != null)
      activeRoot = root;
    if (type == STATUS) {
      try {
        PacketBuffer buffer = (PacketBuffer) body;
        final Status status = new Status();
        // Body order: nonce, message, owner turns, then the stage list; leftover bytes reject the
        // packet before any panel is shown.
        status.nonce = buffer.readInt();
        status.message = buffer.readString();
        status.ownerTurns = buffer.readInt();
        readStages(root, buffer);
        if (buffer.remaining() != 0)
          throw new IllegalArgumentException("宠物飞升消息存在多余数据");
        EventQueue.invokeLater(new Runnable() {
          @Override
          public void run() {
            PetAscensionPanel.show(root, status);
          }
        });
      } catch (Throwable error) {
        error.printStackTrace();
      }
      return true;
    }
    if (type == SYNC) {
      try {
        PacketBuffer buffer = (PacketBuffer) body;
        readStages(root, buffer);
        if (buffer.remaining() != 0)
          throw new IllegalArgumentException("宠物飞升同步存在多余数据");
      } catch (Throwable error) {
        error.printStackTrace();
      }
      return true;
    }
    if (type == 1901)
      requestSync(root);
    return false;
  }

  private static void requestSync(Object root) {
    if (root == null)
      return;
    long now = System.currentTimeMillis();
    Long last = (Long) LAST_SYNC.get(root);
    // At most one request per root every 5 seconds; the time is stored before sending, so a failed
    // send still waits out the interval.
    if (last != null && now - last.longValue() < 5000L)
      return;
    LAST_SYNC.put(root, new Long(now));
    PetClient.sendPacket(root, SYNC_REQUEST, new PacketBuffer());
  }

  private static void readStages(Object root, PacketBuffer buffer) {
    int count = buffer.readInt();
    // Between 0 and 12 entries, ids positive and stages 0..6. The map is stored only after every
    // entry parses and replaces the root's previous stages, so pets missing from the list read as
    // stage 0.
    if (count < 0 || count > 12)
      throw new IllegalArgumentException("宠物飞升数量无效");
    Map values = new HashMap();
    for (int index = 0; index < count; index++) {
      int petId = buffer.readInt();
      int stage = buffer.readInt();
      if (petId <= 0 || stage < 0 || stage > MAX_STAGE)
        throw new IllegalArgumentException("宠物飞升资料无效");
      values.put(new Integer(petId), new Integer(stage));
    }
    if (root != null)
      STAGES.put(root, values);
  }

  public static int stage(Object root, int petId) {
    Map values = root == null ? null : (Map) STAGES.get(root);
    Integer stage = values == null ? null : (Integer) values.get(new Integer(petId));
    return stage == null ? 0 : stage.intValue();
  }

  /**
   * Stage s needs level 110 + 10 × s, which equals maxLevel(s - 1): stage 1 needs 120, stage 6
   * needs 170.
   */
  public static int requiredLevel(int stage) {
    int[] levels = {120, 130, 140, 150, 160, 170};
    if (stage < 1 || stage > levels.length)
      throw new IllegalArgumentException("飞升阶数无效");
    return levels[stage - 1];
  }

  /**
   * A stage clamped to 0..6 gives a level cap of 120..180.
   */
  public static int maxLevel(int stage) {
    return 120 + Math.max(0, Math.min(MAX_STAGE, stage)) * 10;
  }

  public static int requiredStones(int stage) {
    if (stage < 1 || stage > MAX_STAGE)
      throw new IllegalArgumentException("飞升阶数无效");
    return stage;
  }

  public static int bonusPercent(int stage) {
    return Math.max(0, Math.min(MAX_STAGE, stage)) * 20;
  }

  public static String stageName(int stage) {
    String[] names = {"未飞升", "一阶", "二阶", "三阶", "四阶", "五阶", "六阶"};
    return names[Math.max(0, Math.min(MAX_STAGE, stage))];
  }

  public static boolean ascend(Object root, int petId, int itemId, int itemAmount) {
    PacketBuffer buffer = new PacketBuffer();
    buffer.writeInt(petId);
    buffer.writeInt(itemId);
    buffer.writeInt(itemAmount);
    buffer.writeInt(STONE);
    return PetClient.sendPacket(root, ASCEND, buffer);
  }

  public static void applyVisualData(Object data, int petId) {
    if (data == null)
      return;
    try {
      Field field = ascensionField;
      // The cached field is reused only when data's class inherits its declaring class; getField
      // finds public fields only.
      if (field == null || !field.getDeclaringClass().isAssignableFrom(data.getClass())) {
        field = data.getClass().getField("anyingPetAscension");
        ascensionField = field;
      }
      field.setInt(data, stage(activeRoot, petId));
    } catch (Throwable error) {
      error.printStackTrace();
    }
  }

  public static int effectFrameAt(int stage, long timeMillis) {
    if (stage < 1 || stage > MAX_STAGE)
      return -1;
    int total = FRAMES[stage];
    // Time runs in 50 ms ticks over a cycle of 100 idle ticks plus the stage's frame count; stage
    // 4 has 16 frames, so at 5200 ms tick 104 gives frame 4, while the first 5 seconds of each
    // 5.8-second cycle give -1.
    int position = (int) ((Math.max(0L, timeMillis) / 50L)
        % (100 + total));
    return position < 100 ? -1 : position - 100;
  }

  private static int visualStage(Object data) {
    try {
      return data == null ? 0 : data.getClass().getField("anyingPetAscension").getInt(data);
    } catch (Throwable ignored) {
      return 0;
    }
  }

  private static boolean alive(Object data) {
    try {
      return data != null && data.getClass().getField("hp").getInt(data) > 0;
    } catch (Throwable ignored) {
      return false;
    }
  }

  private static Sprite turnImage(int stage) {
    try {
      return stage <= 0 || stage >= UnitSprite.effectImages.length
          ? null : UnitSprite.effectImages[stage];
    } catch (Throwable ignored) {
      return null;
    }
  }

  public static void drawTurnBack(RenderCanvas canvas, Object data, int centreX, int baseY) {
    int stage = visualStage(data);
    int frame = effectFrameAt(stage, System.currentTimeMillis());
    // Nothing is drawn for a unit whose public hp is not above 0, a stage without an effect image,
    // or the idle part of the cycle; the back layer is further limited to stages 2, 3, 5 and 6.
    Sprite image = turnImage(stage);
    if (canvas == null || !alive(data) || image == null || frame < 0
        || stage != 2 && stage != 3 && stage != 5 && stage != 6)
      return;
    // Frames sit side by side 150 pixels apart; the back layer uses the row at y 150 and the front
    // layer the row at y 0, drawn at centreX - 75 so the 150-pixel frame is centred.
    canvas.drawSpriteClipped(image, centreX - 75, baseY - 87,
        frame * 150, 150,
        150, 150, 5, 0);
  }

  public static void drawTurnFront(RenderCanvas canvas, Object data, int centreX, int baseY) {
    int stage = visualStage(data);
    int frame = effectFrameAt(stage, System.currentTimeMillis());
    Sprite image = turnImage(stage);
    if (canvas == null || !alive(data) || image == null || frame < 0)
      return;
    canvas.drawSpriteClipped(image, centreX - 75, baseY - 87,
        frame * 150, 0,
        150, 150, 5, 0);
  }

  public static void setStageForTest(Object root, int petId, int stage) {
    // Replaces all stages for the root with this single entry and makes the root active for
    // applyVisualData.
    Map values = new HashMap();
    values.put(new Integer(petId), new Integer(stage));
    STAGES.put(root, values);
    activeRoot = root;
  }
}
