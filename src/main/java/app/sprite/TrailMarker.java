/*
 * Arrow marker that waits out a delay, then slides in a straight line from a start pixel to an end
 * pixel over a set duration and deactivates on arrival. The constructor picks the sprite cell from
 * the direction of travel and the type. update moves the marker by elapsed time, and draw shows it
 * only once the delay is over.
 */
package app.sprite;

import app.model.Step;
import app.ui.RenderCanvas;
import app.ui.Sprite;

public final class TrailMarker extends SceneNode {
   public static Sprite marker = null;
   private int facing;
   private int arrowOffset;
   private int frame;
   private int startX;
   private int startY;
   private int endX;
   private int endY;
   private int duration;
   private int delay;
   private long startTime;
   private long lastTime;

   public TrailMarker(int type, int x1, int y1, int x2, int y2, int duration, int delay) {
      this.startX = x1;
      this.startY = y1;
      this.endX = x2;
      this.endY = y2;
      this.duration = duration;
      this.delay = delay;
      // The direction is taken between 40 by 30 pixel cells. When it is 0, the facing comes from
      // the pixel deltas alone: down gives 0, up 160, right 240, otherwise 80.
      int facing = Step.directionTo(x1 / 40, y1 / 30, x2 / 40, y2 / 30);
      if(facing == 0) {
         if(y2 > y1) {
            this.facing = 0;
         } else if(y2 < y1) {
            this.facing = 160;
         } else if(x2 > x1) {
            this.facing = 240;
         } else {
            this.facing = 80;
         }
      } else {
         // diagonal directions snap to a straight one when the slope is steep or flat
         if(facing % 2 == 1) {
            // Float division does not throw when x2 equals x1; the slope is then infinite and
            // counts as steep. Example: direction 1 with dy 40 and dx 20 gives slope 2, above 1.8,
            // so it becomes direction 0.
            float z = (float)(y2 - y1) / (float)(x2 - x1);
            float aTan2 = Math.abs(z);
            switch(facing) {
            case 1:
            case 5:
               if(aTan2 > 1.8F) {
                  --facing;
               } else if(aTan2 < 0.3F) {
                  ++facing;
               }
               break;
            case 3:
            case 7:
               if(aTan2 > 1.8F) {
                  facing = (facing + 1) % 8;
               } else if(aTan2 < 0.3F) {
                  --facing;
               }
            }
         }

         // Each direction is a 40-pixel column in the marker sprite.
         this.facing = facing * 40;
      }

      // Type 1 uses source row 0, and each higher type the next 20-pixel row.
      this.arrowOffset = type * 20 - 20;
      if(type > 1) {
         this.frame = 5;
      }

   }

   @Override
   public final int getLayer() {
      return 2;
   }

   @Override
   public final void draw(RenderCanvas g) {
      if(this.delay <= 0 && marker != null) {
         g.drawSpriteClipped(marker, this.posX - 20, this.posY - 10, this.facing, this.arrowOffset, 40, 20, this.frame, 0);
      }

   }

   @Override
   public final void update(long now) {
      // The first update only places the marker and notes the start time, since there is no previous
      // time to measure the delay against.
      if(this.lastTime == 0L) {
         this.posX = this.startX;
         this.posY = this.startY;
         this.startTime = now;
      } else if(this.delay > 0) {
         this.delay = (int)((long)this.delay - (now - this.lastTime));
         // The motion clock starts when the delay runs out, not when the marker was made.
         if(this.delay <= 0) {
            this.startTime = now;
         }
      } else {
         // Linear motion: going from x 0 to 80 over 400 ms, 100 ms in gives 20. A duration of 0
         // ends at once without dividing.
         int passed = (int)(now - this.startTime);
         if(passed >= this.duration) {
            this.posX = this.endX;
            this.posY = this.endY;
            // Marks the marker finished after snapping it to the end point.
            this.active = false;
         } else {
            this.posX = this.startX + (this.endX - this.startX) * passed / this.duration;
            this.posY = this.startY + (this.endY - this.startY) * passed / this.duration;
         }
      }

      this.lastTime = now;
   }
}
