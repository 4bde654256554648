/*
 * Draws one 96x120 character-selection slot showing an animated hero sprite, name, class name and
 * title, or a placeholder string when name is empty. Slots share a slots array. Pressing one, or
 * calling select, clears the selected flag on every slot in that array and marks this one. tick
 * advances a frame counter, which paintTo turns into a sprite column. A double click or an Enter
 * key calls the listener's onActivate.
 */
package app.ui.panel;

import app.model.ClassNames;
import app.sprite.UnitSprite;
import app.ui.RenderCanvas;
import app.ui.Widget;
import game.HeroFashionGeometry;
import game.WingClient;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

final class HeroSlot extends Widget {

   String name = "";
   String title = "";
   int classIndex;
   int genderIndex;
   int variant;
   private int frame;
   private long lastFrameTime;
   boolean selected;
   int nameWidth;
   int classWidth;
   int titleWidth;
   HeroSlot[] slots;
   private SlotListener listener;

   public HeroSlot(SlotListener listener) {
      this.listener = listener;
      this.setSize(96, 120);
      // Mask 24 joins the AWT mouse (16) and key (8) event masks, so both processMouseEvent and
      // processKeyEvent receive events.
      this.enableEvents(24L);
   }

   @Override
   protected final void processMouseEvent(MouseEvent event) {
      int id;
      // 501 is MOUSE_PRESSED. Pressing a slot that is already selected changes nothing, because
      // the press also fails the click test below.
      if((id = event.getID()) == 501 && !this.selected) {
         for(int index = 0; index < this.slots.length; ++index) {
            if(this.slots[index].selected) {
               this.slots[index].selected = false;
               this.slots[index].repaint();
            }
         }

         this.selected = true;
         this.requestFocus();
         this.repaint();
      } else {
         // 500 is MOUSE_CLICKED, so a click count above one, such as a double click, fires
         // onActivate.
         if(id == 500 && event.getClickCount() > 1) {
            this.listener.onActivate();
         }

      }
   }

   protected final void select() {
      for(int index = 0; index < this.slots.length; ++index) {
         if(this.slots[index].selected) {
            this.slots[index].selected = false;
            this.slots[index].repaint();
         }
      }

      this.selected = true;
      this.requestFocus();
      this.repaint();
   }

   @Override
   protected final void processKeyEvent(KeyEvent event) {
      char keyChar = event.getKeyChar();
      // 400 is KEY_TYPED, and characters 13 and 10 are carriage return and line feed, so either
      // form of Enter activates the slot.
      if(event.getID() == 400 && (keyChar == 13 || keyChar == 10)) {
         this.listener.onActivate();
      }

   }

   @Override
   public final void paintTo(RenderCanvas canvas) {
      canvas.drawFrame(0, 0, this.getWidth(), this.getHeight(), -1);
      if(this.name.length() > 0) {
         int state = 0;
         // Each class has two adjacent entries chosen by genderIndex, so class 2 with gender 1
         // gives index 5. The last array index is the state, 1 when selected and 0 otherwise.
         int spriteIndex = (this.classIndex << 1) + this.genderIndex;
         if(this.selected) {
            state = 1;
            canvas.shadeRect(0, 0, this.getWidth(), this.getHeight(), 1326674377);
         }

         WingClient.drawSelectionWing(this, canvas);
         if(UnitSprite.frames[spriteIndex][this.variant][state] == null) {
            canvas.drawString("Loading", 27, 26, -1);
         } else {
            // Idle animation has 4 frames, the selected one has 6
            int frameColumn = this.frame % 4;
            // For example, frame 7 gives column 3 when idle (7 % 4) or column 1 when selected (7 %
            // 6), which is passed on as 450 or 150.
            if(state == 1) {
               frameColumn = this.frame % 6;
            }

            HeroFashionGeometry.drawSelection(canvas, UnitSprite.frames[spriteIndex][this.variant][state], -27, -33, frameColumn * 150, 600, 150, 150, this.variant);
         }

         // 48 is half the slot width, so each string is centred on its stored width; a nameWidth
         // of 40 starts at x 28. The widths are not measured here and must be kept in step with
         // the strings.
         canvas.drawString(this.name, 48 - this.nameWidth / 2, 70, -1);
         canvas.drawString(ClassNames.NAMES[this.classIndex], 48 - this.classWidth / 2, 87, -1);
         canvas.drawString(this.title, 48 - this.titleWidth / 2, 104, -1);
      } else {
         canvas.drawString("\u6ca1\u6709\u89d2\u8272", 24, 54, -65536);
      }
   }

   @Override
   public final void tick(long now) {
      if(this.name.length() != 0) {
         // No frame advances while the idle sprite is still null, so the animation only starts
         // counting once it has loaded.
         if(UnitSprite.frames[(this.classIndex << 1) + this.genderIndex][this.variant][0] == null) {
            return;
         }

         // The frame advances at most once every 200 ms, and each advance triggers a repaint.
         if(now - this.lastFrameTime >= 200L) {
            this.lastFrameTime = now;
            ++this.frame;
            this.repaint();
         }

      }
   }
}
