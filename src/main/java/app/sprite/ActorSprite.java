/*
 * Base for actors in the scene that runs a timed animation state machine and a queue of floating
 * combat numbers that briefly change the actor's hp. startAnim and walkTo fill or extend a chain
 * of SearchNode records linked through parent. update advances that chain by wall-clock time,
 * interpolates position for walks and derives frameIndex for subclasses to draw. addFloatingNumber
 * queues numbers, update counts them down, fades them and applies their values, and
 * drawFloatingNumbers paints them; once the queue is empty, hp is reset to baseValue. setPosition
 * keeps the node sorted in its EntityList as it moves.
 */
package app.sprite;

import app.model.Actor;
import app.model.SearchNode;
import app.model.Step;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import game.CombatFloatingNumbers;

public abstract class ActorSprite extends SceneNode {
   public static Sprite numberImage;
   public static Sprite shadowImage;
   /**
    * Current animation record: cost holds the animation type, heuristic and x the start pixel, y
    * and depth the end pixel, parentDir the facing, flags the duration in ms and hash the start
    * time, with parent linking to the next queued record.
    */
   protected SearchNode anim = new SearchNode();
   /**
    * Frame counter read by subclasses; update either steps it on a timer or derives it from
    * elapsed time.
    */
   protected int frameIndex;
   private FloatingNumber floatingNumbers;
   private long lastFrameTime;
   private long lastUpdateTime;
   /**
    * Hp that update copies back into the actor once no floating numbers remain, undoing their
    * temporary changes.
    */
   protected int baseValue;
   /**
    * Milliseconds between idle frame steps in state 0 when no duration is set.
    */
   protected int frameInterval = 60;
   /**
    * Frames per cycle for states 0, 1 and 2; walks spread frameSpeeds[1] frames over their
    * duration and states 2 and 5 spread frameSpeeds[2].
    */
   protected int[] frameSpeeds = new int[]{4, 6, 8};
   public static final String ANYING_FLOATING_INT32_V1 = "ANYING_FLOATING_INT32_V1";

   public abstract Actor getInfo();

   /**
    * Tile coordinates are turned into pixels first, so every record stores pixels. An idle record
    * (cost and flags both 0) is reused, starts now and resets the frame to 0. Otherwise the new
    * record is appended at the tail of the parent chain, and it gets its start time when update
    * reaches it. Nothing happens before the node is in a world.
    */
   public final void startAnim(int type, int fromTileX, int fromTileY, int toTileX, int toTileY, int direction, int duration) {
      if(world == null) {
         return;
      }

      int x = world.cellToPixelX(fromTileX);
      int y = world.cellToPixelY(fromTileY);
      int px2 = world.cellToPixelX(toTileX);
      int py2 = world.cellToPixelY(toTileY);
      if(this.anim == null) {
         this.anim = new SearchNode(type, x, y, px2, py2, direction, duration);
      } else if(this.anim.cost == 0 && this.anim.flags == 0) {
         this.anim.cost = type;
         this.anim.heuristic = x;
         this.anim.x = y;
         this.anim.y = px2;
         this.anim.depth = py2;
         this.anim.parentDir = direction;
         this.anim.flags = duration;
         this.anim.hash = System.currentTimeMillis();
         this.frameIndex = 0;
      } else {
         // append to the end of the queued animations
         for(SearchNode n = this.anim; n != null; n = n.parent) {
            if(n.parent == null) {
               n.parent = new SearchNode(type, x, y, px2, py2, direction, duration);
               break;
            }
         }
      }

   }

   public final int getBaseValue() {
      return this.baseValue;
   }

   public final void setBaseValue(int val) {
      this.baseValue = val;
   }

   /**
    * Returns the animation type of the current record, such as 1 while walking.
    */
   public final int getState() {
      return this.anim.cost;
   }

   public final void setDirection(int direction) {
      this.anim.parentDir = direction;
   }

   /**
    * Makes the actor idle, facing dir; queued records stay linked but are not advanced while flags
    * is 0.
    */
   public final void turnTo(int x, int dir, int y) {
      this.anim.cost = 0;
      this.anim.parentDir = dir;
      this.anim.flags = 0;
      this.anim.hash = System.currentTimeMillis();
      this.frameIndex = 0;
   }

   /**
    * A walk is type 1, facing the direction of the tile step.
    */
   public final void walkTo(int fromX, int fromY, int toX, int toY, int duration) {
      int dir = Step.directionTo(fromX, fromY, toX, toY);
      this.startAnim(1, fromX, fromY, toX, toY, dir, duration);
   }

   /**
    * Queues a number of the given kind and amount, shown after delay ms; the width computed from
    * the amount only feeds xOffset, which is not applied.
    */
   public final void addFloatingNumber(int kind, int value, int delay) {
      FloatingNumber n = new FloatingNumber(kind, value, delay);
      int textPixelWidth = 0;
      if(value < 10) {
         textPixelWidth = 32;
      } else if(value < 100) {
         textPixelWidth = 48;
      } else if(value < 1000) {
         textPixelWidth = 64;
      } else if(value < 10000) {
         textPixelWidth = 80;
      } else if(value < 100000) {
         textPixelWidth = 96;
      }

      int xOffset = 30 - textPixelWidth / 2;
      n.offsetX = CombatFloatingNumbers.offset(value);
      // Starts 30 pixels below the anchor; update raises it 3 pixels per tick while it fades.
      n.offsetY = 30;
      // Appended at the tail, so numbers appear in the order they were added.
      if(this.floatingNumbers == null) {
         this.floatingNumbers = n;
      } else {
         FloatingNumber p;
         for(p = this.floatingNumbers; p != null && p.next != null; p = p.next) {
            ;
         }

         p.next = n;
      }

   }

   public final void clearFloatingNumbers() {
      this.floatingNumbers = null;
   }

   /**
    * Goes idle and drops every queued record.
    */
   public final void stopAnim() {
      this.anim.cost = 0;
      this.anim.flags = 0;
      this.anim.parent = null;
   }

   @Override
   public final int getLayer() {
      return 1;
   }

   // moves the node and keeps the scene list ordered by depth
   @Override
   public final void setPosition(int x, int y) {
      SceneNode p;
      // Moving down or right can only push the node later in the depth order, so only the
      // following nodes are scanned; the opposite case scans backwards. This keeps the list sorted
      // without a full resort. The list is kept aside first, since remove clears it on the node.
      if(y > this.posY || y == this.posY && x > this.posX) {
         this.posX = x;
         this.posY = y;
         p = null;

         // p ends on the last following node this one sorts after; if the first neighbour already
         // sorts after it, p stays null and the list is untouched.
         for(SceneNode n = this.next; n != null && this.compareDepth(n) > 0; n = n.next) {
            p = n;
         }

         if(p != null) {
            EntityList list = this.list;
            list.remove(this);
            list.insertAfter(this, p);
         }

      } else if(y < this.posY || y == this.posY && x < this.posX) {
         this.posX = x;
         this.posY = y;
         p = null;

         for(SceneNode n = this.prev; n != null && this.compareDepth(n) < 0; n = n.prev) {
            p = n;
         }

         if(p != null) {
            EntityList list = this.list;
            list.remove(this);
            list.insertBefore(this, p);
         }

      }
   }

   /**
    * Numbers still in their delay are skipped. While alpha is above 240 no digits are drawn, and
    * kinds 0 and 1 draw the top-left 64 by 64 cell of shadowImage over the actor instead. After
    * that, a 14-pixel glyph from column 260 of the number's row is drawn, then each digits entry
    * as a source column for a 22-pixel cell stepped 16 pixels apart, all at the number's alpha.
    */
   public final void drawFloatingNumbers(RenderCanvas g) {
      FloatingNumber p;
      for(p = this.floatingNumbers; p != null; p = p.next) {
         if(p.delay <= 0) {
            int x = this.posX - 32;
            int y = this.posY - 55;
            if(p.alpha <= 240) {
               g.drawSpriteAlpha(numberImage, x + p.offsetX, y + p.offsetY, 260, p.srcRow, 14, 16, p.alpha);
               x += 14;

               for(int i = 0; i < p.digits.length; ++i) {
                  g.drawSpriteAlpha(numberImage, x + p.offsetX, y + p.offsetY, p.digits[i], p.srcRow, 22, 16, p.alpha);
                  x += 16;
               }
            } else if(p.kind == 1 || p.kind == 0) {
               g.drawSpriteRegion(shadowImage, x, y, 0, 0, 64, 64);
            }
         }
      }

   }

   @Override
   public void update(long now) {
      // Uses the wall clock rather than now, the same clock startAnim and turnTo stamp start times
      // with.
      long currentTime = System.currentTimeMillis();
      switch(this.anim.cost) {
      // Idle, or a timed pose when flags is set: after flags ms it either goes idle or moves to
      // the next queued record and restarts that record's clock.
      case 0:
         if(this.anim.flags == 0) {
            if(currentTime - this.lastFrameTime > (long)this.frameInterval) {
               ++this.frameIndex;
               this.lastFrameTime = currentTime;
            }
         } else if(currentTime - this.anim.hash > (long)this.anim.flags) {
            if(this.anim.parent == null) {
               this.anim.cost = 0;
               this.anim.flags = 0;
            } else {
               this.anim = this.anim.parent;
               this.anim.hash = currentTime;
            }

            this.frameIndex = 0;
         } else if(currentTime - this.lastFrameTime > (long)this.frameInterval) {
            ++this.frameIndex;
            this.lastFrameTime = currentTime;
         }
         break;
      // Walk. Position is interpolated linearly between the start and end pixels: going from x 100
      // to 140 over 400 ms, after 100 ms x is 100 + 100*40/400 = 110. At the end the node is
      // placed on the end pixel and the chain advances.
      case 1:
         if(this.anim.flags == 0) {
            if(currentTime - this.lastFrameTime > 60L) {
               ++this.frameIndex;
               this.lastFrameTime = currentTime;
            }
         } else if(currentTime - this.anim.hash >= (long)this.anim.flags) {
            this.posX = this.anim.y;
            this.posY = this.anim.depth;
            if(this.anim.parent == null) {
               this.anim.cost = 0;
               this.anim.flags = 0;
            } else {
               this.anim = this.anim.parent;
               this.anim.hash = currentTime;
            }

            this.frameIndex = 0;
         } else {
            int passed = (int)(currentTime - this.anim.hash);
            this.setPosition(this.anim.heuristic + passed * (this.anim.y - this.anim.heuristic) / this.anim.flags, this.anim.x + passed * (this.anim.depth - this.anim.x) / this.anim.flags);
            // Spreads frameSpeeds[1] frames over the walk: 200 ms into a 400 ms walk gives
            // 200*6/400 = 3.
            this.frameIndex = passed * this.frameSpeeds[1] / this.anim.flags;
         }
         break;
      // Plays frameSpeeds[2] frames once over the duration without moving; state 5 below does the
      // same. Any other type leaves anim and frameIndex unchanged.
      case 2:
         if(this.anim.flags == 0) {
            if(currentTime - this.lastFrameTime > 60L) {
               ++this.frameIndex;
               this.lastFrameTime = currentTime;
            }
         } else if(currentTime - this.anim.hash >= (long)this.anim.flags) {
            if(this.anim.parent == null) {
               this.anim.cost = 0;
               this.anim.flags = 0;
            } else {
               this.anim = this.anim.parent;
               this.anim.hash = currentTime;
            }

            this.frameIndex = 0;
         } else {
            this.frameIndex = (int)(currentTime - this.anim.hash) * this.frameSpeeds[2] / this.anim.flags;
         }
         break;
      case 5:
         if(this.anim.flags == 0) {
            if(currentTime - this.lastFrameTime > 60L) {
               ++this.frameIndex;
               this.lastFrameTime = currentTime;
            }
         } else if(currentTime - this.anim.hash >= (long)this.anim.flags) {
            if(this.anim.parent == null) {
               this.anim.cost = 0;
               this.anim.flags = 0;
            } else {
               this.anim = this.anim.parent;
               this.anim.hash = currentTime;
            }

            this.frameIndex = 0;
         } else {
            this.frameIndex = (int)(currentTime - this.anim.hash) * this.frameSpeeds[2] / this.anim.flags;
         }
      }

      // Time since the previous update, used to count down each pending number's delay.
      long diff = currentTime - this.lastUpdateTime;
      FloatingNumber p = this.floatingNumbers;
      FloatingNumber prev = null;

      // The body runs once and leaves at the break.
      while(true) {
         while(p != null) {
            if(p.delay > 0) {
               p.delay = (int)((long)p.delay - diff);
               prev = p;
               p = p.next;
            } else {
               Actor info;
               // the value is applied to the actor once, when the number starts fading
               if(p.alpha >= 255) {
                  info = this.getInfo();
                  // Kinds 0 and 1 subtract the value from hp and kind 2 adds it; other kinds are
                  // only displayed.
                  switch(p.kind) {
                  case 0:
                     info.hp -= p.value;
                     break;
                  case 1:
                     info.hp -= p.value;
                     break;
                  case 2:
                     info.hp += p.value;
                  }
               }

               // Each update fades the number by 3 alpha steps and lifts it 3 pixels, so one
               // starting at 255 lasts 85 updates after its delay.
               p.alpha -= 3;
               p.offsetY -= 3;
               // A fully faded number is unlinked, either from its predecessor or from the head.
               if(p.alpha <= 0) {
                  if(prev != null) {
                     prev.next = p.next;
                  } else {
                     this.floatingNumbers = p.next;
                  }
               }

               prev = p;
               p = p.next;
            }
         }

         // Once every number is gone, hp returns to baseValue, so the hp changes made above last
         // only while numbers are showing.
         if(this.floatingNumbers == null && this.baseValue != this.getInfo().hp) {
            this.getInfo().hp = this.baseValue;
         }

         this.lastUpdateTime = currentTime;
         break;
      }

   }
}
