/*
 * Adds a button to a settings panel that lets the player show or hide five appearance parts, kept
 * as a five-bit mask per hero id. install finds the panel's button class and factory by
 * reflection. A click opens a popup menu, and each menu command comes back through
 * actionPerformed. updatedMask then computes the new mask, which is sent as packet 1944 and stored
 * only if the send succeeds. Incoming looks reach the same static map through readLook and
 * updateLook, and renderers query it with isRendererVisible. Heroes with no stored mask count as
 * fully visible.
 */
package game;

import app.ui.Widget;
import app.util.PacketBuffer;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class AppearanceVisibilityClient implements ActionListener {
   public static final String MARKER = "ANYING_PUBLIC_APPEARANCE_VISIBILITY_V1";
   /**
    * The same value is passed as a literal to PetClient.sendPacket in actionPerformed.
    */
   public static final int UPDATE = 1944;
   public static final int WING = 1;
   public static final int TREASURE = 2;
   public static final int MOUNT = 4;
   public static final int AURA = 8;
   public static final int TITLE = 16;
   /**
    * ALL is 1|2|4|8|16, and every stored mask is cut to these five bits.
    */
   public static final int ALL = 31;
   private static final String ENTRY_NAME = "appearanceVisibility";
   /**
    * Maps an Integer hero id to an Integer mask, and is shared by every instance and every static
    * method.
    */
   private static final Map MASKS = Collections.synchronizedMap(new HashMap());
   private final Object root;
   private final Widget settings;

   private AppearanceVisibilityClient(Object root, Widget settings) {
      this.root = root;
      this.settings = settings;
   }

   /**
    * Returns at once if panel is not a Widget or already has the entry, so repeated calls add only
    * one button. Any reflection failure is rethrown as IllegalStateException.
    */
   public static void install(Object panel, Object root) {
      try {
         if(!(panel instanceof Widget)) {
            return;
         }

         Widget widget = (Widget)panel;
         Container container = widget;
         Component[] components = container.getComponents();

         int index;
         for(index = 0; index < components.length; ++index) {
            if("appearanceVisibility".equals(components[index].getName())) {
               return;
            }
         }

         Class buttonClass = Class.forName("app.ui.panel.ActionButton");

         // move the entries below the new one down to make room
         for(index = 0; index < components.length; ++index) {
            Component component = components[index];
            // Only ActionButtons at y 178 or lower on screen move, each by 25 pixels, which frees
            // the spot where the new entry goes at y 178.
            if(buttonClass.isInstance(component) && component.getY() >= 178) {
               component.setLocation(component.getX(), component.getY() + 25);
            }
         }

         // The null target in the invoke call below needs create to be static and to take these
         // eight parameters.
         Method factory = buttonClass.getMethod("create", new Class[]{Integer.TYPE, String.class, String.class, ActionListener.class, Integer.TYPE, Integer.TYPE, Integer.TYPE, Integer.TYPE});
         AppearanceVisibilityClient client = new AppearanceVisibilityClient(root, widget);
         // The third argument, "setAppearanceVisibility", is the action command that
         // actionPerformed checks for to open the menu.
         Component entry = (Component)factory.invoke((Object)null, new Object[]{new Integer(2), "\u5916\u89c2\u663e\u793a", "setAppearanceVisibility", client, new Integer(65), new Integer(178), new Integer(74), new Integer(19)});
         // The name is what the duplicate check above looks for on later install calls.
         entry.setName("appearanceVisibility");
         container.add(entry);
      } catch (Throwable e) {
         throw new IllegalStateException("Cannot add appearance visibility entry", e);
      }
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      // A null event becomes "", which falls to the else branch, where updatedMask rejects it with
      // -1.
      String command = event == null?"":event.getActionCommand();
      if("setAppearanceVisibility".equals(command)) {
         Component source = (Component)event.getSource();
         // Seven labels are paired by index with seven commands, and the popup opens at the right
         // edge of the button at the button's y. Choosing an item calls this listener again with
         // one of these commands.
         this.settings.showPopupMenu(new String[]{"全部显示", "全部隐藏", "显示/隐藏翅膀", "显示/隐藏法宝", "显示/隐藏坐骑", "显示/隐藏光环", "显示/隐藏称号"}, new String[]{"appearanceView:allShow", "appearanceView:allHide", "appearanceView:1", "appearanceView:2", "appearanceView:4", "appearanceView:8", "appearanceView:16"}, this, source.getX() + source.getWidth(), source.getY());
      } else {
         // localHeroId returns 0 when the player or its id can't be read, so a missing player
         // shows the message instead of sending.
         int heroId = localHeroId(this.root);
         if(heroId <= 0) {
            this.showMessage("角色资料尚未就绪，请稍后重试");
         } else {
            // For example, a stored 31 with "appearanceView:4" gives 31 ^ 4 = 27, which hides the
            // mount.
            int mask = updatedMask(maskForHero(heroId), command);
            if(mask < 0) {
               return;
            }

            // The payload is a single byte holding the mask.
            PacketBuffer packet = new PacketBuffer();
            packet.writeByte(mask);
            if(!PetClient.sendPacket(this.root, 1944, packet)) {
               this.showMessage("外观显示设置发送失败，请稍后重试");
            } else {
               // The local map changes only after a successful send, so a failed send leaves the
               // old visibility in place.
               MASKS.put(new Integer(heroId), new Integer(mask));
            }
         }
      }

   }

   /** Returns the mask after applying the menu command, or -1 for an unknown command. */
   public static int updatedMask(int mask, String command) {
      int current = mask & 31;
      if("appearanceView:allShow".equals(command)) {
         return 31;
      } else if("appearanceView:allHide".equals(command)) {
         return 0;
      } else if(command != null && command.startsWith("appearanceView:")) {
         int bit;
         try {
            // A non-numeric suffix throws NumberFormatException, a RuntimeException, and yields
            // -1.
            bit = Integer.parseInt(command.substring("appearanceView:".length()));
         } catch (RuntimeException e) {
            return -1;
         }

         // only a single known bit may be toggled
         return (bit & 31) != 0 && (bit & bit - 1) == 0?current ^ bit:-1;
      } else {
         return -1;
      }
   }

   public static void readLook(Object hero, PacketBuffer buffer) {
      try {
         // The hero id comes from the public int field "id"; errors are printed so a broken look
         // update never stops packet handling.
         update(publicInt(hero, "id"), buffer.readByte());
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   /**
    * This works like readLook, but the caller supplies the hero id.
    */
   public static void updateLook(int heroId, PacketBuffer buffer) {
      try {
         update(heroId, buffer.readByte());
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }

   /**
    * The id is read from getInfo().id. On any failure it returns true, so the renderer still draws
    * the part.
    */
   public static boolean isRendererVisible(Object renderer, int flag) {
      try {
         Method getter = renderer.getClass().getMethod("getInfo", new Class[0]);
         return isHeroVisible(publicInt(getter.invoke(renderer, new Object[0]), "id"), flag);
      } catch (Throwable e) {
         e.printStackTrace();
         return true;
      }
   }

   public static boolean isHeroVisible(int heroId, int flag) {
      // For example, mask 27 with flag 4 gives 0, so that part is hidden.
      return (maskForHero(heroId) & flag) != 0;
   }

   public static int maskForHero(int heroId) {
      Integer stored = (Integer)MASKS.get(new Integer(heroId));
      return stored == null?31:stored.intValue();
   }

   public static void resetForTest() {
      MASKS.clear();
   }

   /**
    * This goes through update, so the same id check and five-bit cut apply.
    */
   public static void setMaskForTest(int heroId, int mask) {
      update(heroId, mask);
   }

   private static void update(int heroId, int mask) {
      // Ids of 0 or below are ignored. The mask is cut to five bits, so -1 is stored as 31.
      if(heroId > 0) {
         MASKS.put(new Integer(heroId), new Integer(mask & 31));
      }

   }

   private static int localHeroId(Object root) {
      try {
         Method getter = root.getClass().getMethod("getPlayer", new Class[0]);
         return publicInt(getter.invoke(root, new Object[0]), "id");
      } catch (Throwable e) {
         return 0;
      }
   }

   /**
    * getField finds only public fields, including inherited ones. A missing field throws, and the
    * callers catch it.
    */
   private static int publicInt(Object target, String name) throws Exception {
      Field field = target.getClass().getField(name);
      return field.getInt(target);
   }

   private void showMessage(String message) {
      try {
         // The notifier comes from root.getNotifier() and must have a public show(String, int).
         // Failures are only printed.
         Method getter = this.root.getClass().getMethod("getNotifier", new Class[0]);
         Object output = getter.invoke(this.root, new Object[0]);
         Method show = output.getClass().getMethod("show", new Class[]{String.class, Integer.TYPE});
         // -65536 is the int 0xFFFF0000 passed to "show" together with the message.
         show.invoke(output, new Object[]{message, new Integer(-65536)});
      } catch (Throwable e) {
         e.printStackTrace();
      }

   }
}
