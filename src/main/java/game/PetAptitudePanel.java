/*
 * Movable panel showing one pet's aptitudes and attributes and letting the player stage attribute
 * points before sending them. One panel per game root is kept through PANELS and is shown, hidden
 * or refreshed by the static entry points; showNow attaches it to the container returned by the
 * root's getContext. The + and - buttons change pending counts, reload recomputes which buttons
 * are enabled from the pet data and those counts, and confirm sends one allocation request per
 * staged point and clears the counts.
 */
package game;

import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.Widget;
import app.ui.panel.ActionButton;
import app.ui.panel.GameContext;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

public final class PetAptitudePanel extends BasePanel implements ActionListener {

  /**
   * Maps a game root to a WeakReference to its panel; both ends are weak, so an entry keeps
   * neither the root nor the panel reachable.
   */
  private static final Map PANELS = new WeakHashMap();
  public static final String ANYING_PET_APTITUDE_VERTICAL_CONFIRM = "ANYING_PET_APTITUDE_VERTICAL_CONFIRM";

  private static final int WIDTH = 230;
  private static final int HEIGHT = 530;
  private static final int GOLD = -2301840;
  private static final int CYAN = -14698241;
  private static final int WHITE = -1;
  private static final int GREEN = -16711936;
  private static final int MUTED = -7697782;
  private static final int PANEL = 0x40000000;
  private static final int LINE = -9944012;

  private final Object gameRoot;
  private final ActionButton[] plusButtons = new ActionButton[5];
  private final ActionButton[] minusButtons = new ActionButton[5];
  /**
   * Points staged per attribute index 0..4, in the order paintTo draws the attribute rows; the
   * same index is passed to PetClient.allocate.
   */
  private final int[] pending = new int[5];
  private ActionButton confirmButton;
  private int selectedSlot;

  private PetAptitudePanel(Object gameRoot) {
    this.gameRoot = gameRoot;
    setMovable(true);
    setVisible(false);
    setBounds(0, 0, WIDTH, HEIGHT);
    addCloseButton();
    for (int index = 0; index < 5; index++) {
      // Button rows at 337, 362 up to 437 sit 6 pixels above the matching attribute rows that
      // paintTo draws from 343.
      int y = 337 + index * 25;
      minusButtons[index] = addButton("-", "minus:" + index, 151, y, 24, 19);
      plusButtons[index] = addButton("+", "plus:" + index, 184, y, 24, 19);
    }
    confirmButton = addButton("确认加点", "confirm", 64, 505, 102, 19);
  }

  /**
   * Defers to the AWT event thread so the panel is created and changed there.
   */
  static void toggle(final Object root, final int slot) {
    EventQueue.invokeLater(new Runnable() {
      @Override
      public void run() {
        toggleNow(root, slot);
      }
    });
  }

  private static synchronized void toggleNow(Object root, int slot) {
    WeakReference cached = (WeakReference) PANELS.get(root);
    PetAptitudePanel panel = cached == null ? null : (PetAptitudePanel) cached.get();
    // A visible panel is hidden with its staged points dropped; a hidden or missing one goes
    // through showNow, which reuses it if it is still attached to the same container.
    if (panel != null && panel.isVisible()) {
      panel.clearPending();
      panel.setVisible(false);
    } else {
      showNow(root, slot);
    }
  }

  static synchronized void hide(Object root) {
    WeakReference cached = (WeakReference) PANELS.get(root);
    PetAptitudePanel panel = cached == null ? null : (PetAptitudePanel) cached.get();
    if (panel != null) {
      panel.clearPending();
      panel.setVisible(false);
    }
  }

  private static synchronized void showNow(Object root, int slot) {
    try {
      Object pane = PetPanel.call(root, "getContext");
      if (!(pane instanceof Container))
        return;
      Container container = (Container) pane;
      WeakReference cached = (WeakReference) PANELS.get(root);
      PetAptitudePanel panel = cached == null ? null : (PetAptitudePanel) cached.get();
      // A new panel is built when none is cached, it was collected, or the root's container has
      // changed; index 0 puts it first among the container's children, which AWT paints on top.
      if (panel == null || panel.getParent() != container) {
        panel = new PetAptitudePanel(root);
        panel.setLocation(360, 40);
        container.add(panel, 0);
        PANELS.put(root, new WeakReference(panel));
      }
      // Pending points are cleared on every show so counts staged for an earlier pet never carry
      // over; reload hides the panel again if the slot holds no pet.
      panel.selectedSlot = slot;
      panel.clearPending();
      panel.setVisible(true);
      panel.bringToFront();
      panel.reload();
    } catch (Throwable error) {
      error.printStackTrace();
    }
  }

  static void dataChanged(Object root) {
    WeakReference cached = (WeakReference) PANELS.get(root);
    PetAptitudePanel panel = cached == null ? null : (PetAptitudePanel) cached.get();
    if (panel != null && panel.isVisible())
      panel.reload();
  }

  static void selectionChanged(Object root, int slot) {
    WeakReference cached = (WeakReference) PANELS.get(root);
    PetAptitudePanel panel = cached == null ? null : (PetAptitudePanel) cached.get();
    // Switching slots drops staged points, since they were counted against the previous pet's free
    // points.
    if (panel != null && panel.isVisible() && panel.selectedSlot != slot) {
      panel.selectedSlot = slot;
      panel.clearPending();
      panel.reload();
    }
  }

  /**
   * Example: 3 free points with 1 staged on index 0 and 2 on index 2 leaves 0, so every + button
   * is disabled while minus buttons 0 and 2 and confirm stay enabled.
   */
  private void reload() {
    PetClient.PetData data = current();
    int remaining = data == null ? 0 : remainingPoints(data);
    for (int index = 0; index < plusButtons.length; index++) {
      plusButtons[index].setEnabled(data != null && remaining > 0);
      minusButtons[index].setEnabled(data != null && pending[index] > 0);
      plusButtons[index].repaint();
      minusButtons[index].repaint();
    }
    boolean hasPending = pendingTotal() > 0;
    confirmButton.setEnabled(data != null && hasPending);
    confirmButton.repaint();
    if (data == null)
      setVisible(false);
    else
      repaint();
  }

  @Override
  public void actionPerformed(ActionEvent event) {
    String command = event.getActionCommand();
    if (command != null && command.startsWith("plus:")) {
      PetClient.PetData data = current();
      // Rechecked here so the pending total never exceeds the pet's unassigned points.
      if (data != null && remainingPoints(data) > 0) {
        int index = Integer.parseInt(command.substring(5));
        pending[index]++;
      }
    } else if (command != null && command.startsWith("minus:")) {
      int index = Integer.parseInt(command.substring(6));
      if (pending[index] > 0)
        pending[index]--;
    } else if ("confirm".equals(command)) {
      confirmPending();
    }
    // Every command ends with a reload so button states and drawn values follow the new counts.
    reload();
  }

  @Override
  public void paintTo(RenderCanvas canvas) {
    GameContext.drawWindow(canvas, "宠物资质", getWidth(), getHeight());
    PetClient.PetData data = current();
    if (data == null) {
      canvas.drawString("宠物数据已失效", 20, 100, MUTED);
      super.paintTo(canvas);
      return;
    }
    box(canvas, 10, 40, 210, 228);
    canvas.drawString(data.name + "  Lv." + data.level, 20, 58,
        PetPanel.qualityColor(data.quality));
    canvas.drawString(
        PetPanel.qualityName(data.quality) + " / " + PetPanel.archetypeName(data.archetype)
            + " / 攻距" + data.attackRange,
        20, 78, WHITE);
    aptitude(canvas, "攻击资质", data.attackApt, 98);
    aptitude(canvas, "防御资质", data.defenseApt, 130);
    aptitude(canvas, "生命资质", data.lifeApt, 162);
    aptitude(canvas, "法力资质", data.manaApt, 194);
    aptitude(canvas, "速度资质", data.speedApt, 226);
    box(canvas, 10, 278, 210, 190);
    canvas.drawString("成长：" + PetPanel.formatGrowth(data.growth), 20, 298, CYAN);
    int remaining = remainingPoints(data);
    canvas.drawString("可分配属性点：" + remaining, 20, 319, remaining > 0 ? GOLD : MUTED);
    // Shown values include staged points and turn gold when that attribute has any.
    stat(canvas, "体质", data.constitution + pending[0], 343, pending[0]);
    stat(canvas, "力量", data.strength + pending[1], 368, pending[1]);
    stat(canvas, "魔力", data.magic + pending[2], 393, pending[2]);
    stat(canvas, "耐力", data.endurance + pending[3], 418, pending[3]);
    stat(canvas, "敏捷", data.agility + pending[4], 443, pending[4]);
    super.paintTo(canvas);
  }

  private void aptitude(RenderCanvas canvas, String label, int value, int y) {
    canvas.drawString(label, 20, y, WHITE);
    aptitudeBar(canvas, value, 1260, y);
  }

  private void aptitudeBar(RenderCanvas canvas, int value, int max, int y) {
    // Width scales to 190 pixels and is clamped: 630 of the fixed 1260 maximum gives 95, negative
    // values give 0, values above the maximum give 190.
    int width = Math.max(0, Math.min(190, value * 190 / max));
    canvas.shadeRect(20, y + 15, 190, 7, -0x1000000);
    canvas.shadeRect(20, y + 15, width, 7, GOLD);
    canvas.drawString(value + "/" + max, 131, y, GOLD);
  }

  private void stat(RenderCanvas canvas, String label, int value, int y, int changed) {
    canvas.drawString(label, 20, y, WHITE);
    canvas.drawString(String.valueOf(value), 91, y, changed > 0 ? GOLD : WHITE);
  }

  private int pendingTotal() {
    int total = 0;
    for (int index = 0; index < pending.length; index++)
      total += pending[index];
    return total;
  }

  private int remainingPoints(PetClient.PetData data) {
    return Math.max(0, data.unassigned - pendingTotal());
  }

  private void clearPending() {
    for (int index = 0; index < pending.length; index++)
      pending[index] = 0;
  }

  private void confirmPending() {
    PetClient.PetData data = current();
    if (data == null || pendingTotal() <= 0)
      return;
    // Counts are copied and cleared before sending, so the reload that follows in actionPerformed
    // already shows no staged points.
    int[] changes = new int[pending.length];
    for (int index = 0; index < pending.length; index++)
      changes[index] = pending[index];
    clearPending();
    // One request per point: staged {2, 0, 1, 0, 0} sends three calls, stat 0 twice then stat 2
    // once, addressed by the pet's own slot field.
    for (int statistic = 0; statistic < changes.length; statistic++) {
      for (int count = 0; count < changes[statistic]; count++)
        PetClient.allocate(gameRoot, data.slot, statistic);
    }
  }

  private void box(RenderCanvas canvas, int x, int y, int width, int height) {
    PetPanel.nativeBox(canvas, x, y, width, height, PANEL);
  }

  private PetClient.PetData current() {
    // Null when the pet list has no pet at the selected slot; callers treat that as invalid data.
    return PetPanel.petAt(PetClient.pets(gameRoot), selectedSlot);
  }

  private ActionButton addButton(String text, String command, int x, int y, int width, int height) {
    ActionButton button = GoldButtons.create(2, text, command, this,
        x, y, width, height);
    add(button);
    return button;
  }

  private void addCloseButton() {
    try {
      // Loads the shared close button by name through its no-arg constructor and places it 23
      // pixels from the right edge; any failure falls back to the inner CloseButton.
      Class closeClass = Class.forName("app.ui.panel.CloseButton", true, getClass().getClassLoader());
      Constructor constructor = closeClass.getDeclaredConstructor();
      constructor.setAccessible(true);
      Component close = (Component) constructor.newInstance();
      close.setBounds(WIDTH - 23, 7, 15, 15);
      add(close);
    } catch (Throwable ignored) {
      add(new CloseButton());
    }
  }

  /**
   * Fallback close control that hides the panel when the mouse is released inside it; staged
   * points stay until showNow or toggleNow clears them.
   */
  private final class CloseButton extends Widget {
    private boolean hover;
    private boolean pressed;

    CloseButton() {
      setBounds(-22, 7, 15, 15);
      enableEvents(AWTEvent.MOUSE_EVENT_MASK);
    }

    @Override
    protected void processMouseEvent(MouseEvent event) {
      int id = event.getID();
      if (id == MouseEvent.MOUSE_ENTERED)
        hover = true;
      else if (id == MouseEvent.MOUSE_EXITED)
        hover = false;
      else if (id == MouseEvent.MOUSE_PRESSED)
        pressed = true;
      else if (id == MouseEvent.MOUSE_RELEASED) {
        pressed = false;
        if (contains(event.getX(), event.getY()))
          PetAptitudePanel.this.setVisible(false);
      }
      repaint();
      super.processMouseEvent(event);
    }

    @Override
    public void paintTo(RenderCanvas canvas) {
      // Picks the atlas column for the normal, hover and pressed looks, with pressed taking
      // precedence.
      int x = pressed ? 270 : hover ? 255 : 240;
      canvas.drawSpriteRegion(GameContext.uiAtlas, 0, 0, x, 98, 15, 15);
    }
  }
}
