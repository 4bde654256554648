/*
 * Draws a hero or monster unit from a ClassNames record, plus its hp bar, name, guild line,
 * ranking titles, title box, banner, chat text and floating numbers. setData places the sprite at
 * its cell centre and seeds the timers. update builds on the ActorSprite state machine: it expires
 * the title after 15 s and the banner after 3 s, steps the effect and aura counters and sets hover
 * from the mouse. draw picks the body images for the current state, loading them on demand, and
 * layers effects and auras around them. drawOverlay stacks text lines upward from the bar above
 * the head.
 */
package app.sprite;

import app.model.Actor;
import app.model.ClassNames;
import app.model.MailCategories;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.TextLabel;
import app.ui.TextBlock;
import game.CombatVitals;
import game.HeroFashionGeometry;
import game.MonsterFashionGeometry;
import game.ScoreRankClient;
import game.WingClient;

public final class UnitSprite extends ActorSprite {
   /**
    * Colour per aura level; draw indexes it with the ones digit of aura minus one, so that digit
    * is expected to be 1 to 8.
    */
   private static int[] rankColors;
   /**
    * Indexed by classIndex*2 + genderIndex, then appearance, then state 0-4; index 4 holds the death image.
    */
   public static final Sprite[][][] frames = new Sprite[6][100][5];
   /**
    * Offsets for facings 0 to 7, which getScreenX and getScreenY add to a point 30 pixels left of
    * and 55 above the position.
    */
   private static int[][] offsets;
   public static final Sprite[] auraImages = new Sprite[2];
   public static final Sprite[] effectImages = new Sprite[7];
   /**
    * Frame count per effect id 1 to 6. effectFrame spends 0 to 99 hidden, then runs through these
    * frames from 100, one step per 50 ms.
    */
   private static final int[] cycleLengths;
   private ClassNames data;
   private int nameWidth;
   private TextBlock title;
   private long titleTime;
   private TextLabel banner;
   private long bannerTime;
   private int animTick;
   private int blinkTick;
   private int effectFrame;
   private long effectTime;
   public static final boolean ANYING_LARGE_MONSTER_FASHION_57 = true;
   public static final String ANYING_COMBAT_VITAL_PERCENT_INT64_V1 = "ANYING_COMBAT_VITAL_PERCENT_INT64_V1";
   public static final String ANYING_SCORE_RANK_HEADS_V1 = "ANYING_SCORE_RANK_HEADS_V1";

   static {
      rankColors = new int[]{6052698, 16776960, 16738304, '\uff00', '\uffff', 16127, 16711935, 16711680};
      offsets = new int[][]{{33, 30}, {14, 26}, {7, 19}, {13, 6}, {26, 2}, {50, 4}, {54, 17}, {52, 34}};
      cycleLengths = new int[]{0, 8, 8, 8, 16, 8, 21};
   }

   public final void setData(ClassNames data) {
      this.data = data;
      int tw = world.getCellWidth();
      int th = world.getCellHeight();
      // Centre of the unit's cell: cell 3 with 40-pixel cells gives x 3*40+20 = 140.
      this.posX = data.cellX * tw + tw / 2;
      this.posY = data.cellY * th + th / 2;
      // Six pixels per encoded byte, used to centre the name.
      this.nameWidth = data.name.getBytes().length * 6;
      this.anim.parentDir = data.facing;
      this.anim.cost = 0;
      // The record's hp becomes the value hp returns to after floating numbers end.
      this.baseValue = data.hp;
      this.frameInterval = 200;
      // A random start staggers the aura and blink cycles between units.
      this.animTick = this.blinkTick = (int)(Math.random() * 100.0D);
   }

   public final ClassNames getData() {
      return this.data;
   }

   @Override
   public final ClassNames getInfo() {
      return this.data;
   }

   public final int getScreenX() {
      int dir = this.data.facing;
      return this.posX - 30 + offsets[dir][0];
   }

   public final int getScreenY() {
      int dir = this.data.facing;
      return this.posY - 55 + offsets[dir][1];
   }

   @Override
   public final int getRows() {
      return this.data.hp > 0?2:1;
   }

   /**
    * Wraps at 120 pixels; update clears it 15 seconds after the time stamped here.
    */
   public final void setTitle(String title) {
      this.title = new TextBlock(title, 120, -1, 0);
      this.titleTime = world.now;
   }

   /**
    * Reuses the existing label if there is one; each call restarts the 3-second timer.
    */
   public final void showBanner(String text, int color) {
      if(this.banner != null) {
         this.banner.setText(text);
         this.banner.setColor(color);
      } else {
         this.banner = new TextLabel(text, color, -1895825408);
      }

      this.bannerTime = world.now;
   }

   @Override
   public final void draw(RenderCanvas g) {
      WingClient.drawWorldBack(this, g);
      int status = this.anim.cost;
      int dir = this.anim.parentDir;
      int x = this.posX - 75;
      int y = this.posY - 87;
      // State 5 has no images of its own and borrows those of state 2.
      if(status == 5) {
         status = 2;
      }

      Sprite[] frame;
      if(this.data.monsterId != -1) {
         frame = MonsterSprite.frames[this.data.monsterId];
         if(frame[status] == null) {
            world.loadMonsterSprite(this.data.monsterId);
         }
      } else {
         frame = frames[(this.data.classIndex << 1) + this.data.genderIndex][this.data.appearance];
         if(frame[status] == null) {
            world.loadHeroSprite(this.data.classIndex, this.data.genderIndex, this.data.appearance);
         }
      }

      // Until the images load, a shaded 150 by 150 box with a loading label is drawn instead.
      if(frame[status] == null) {
         g.shadeRect(x, y, 150, 150, 2130706432);
         g.drawString("Loading", x + 54, y + 69, -1);
         WingClient.drawWorldFront(this, g);
      } else {
         // The death image needs both current and base hp at or below 0, so a unit whose hp has
         // dropped only under pending floating numbers is still drawn alive.
         if(this.data.hp <= 0 && this.baseValue <= 0) {
            if(this.data.monsterId == -1) {
               HeroFashionGeometry.drawDeath(g, frame[4], x, y, this.data.appearance, this.posX, this.posY);
            } else {
               g.drawSpriteAlpha(shadowImage, this.getPixelX() - 32, this.getPixelY() - 46, 64, 0, 64, 64, 255);
            }
         } else {
            // The direction column is rotated by 4, and the frame row wraps at the state's count
            // from frameSpeeds; facing 6 uses column 2, a source offset of 300.
            int frameIdx = (dir + 4) % 8;
            int currFrame = this.frameIndex % this.frameSpeeds[status];
            int srcY = currFrame * 150;
            int srcX = frameIdx * 150;
            int type = 0;
            // Friendly units draw with kind 0 and value 32, others with 1 and 100; hovering
            // overrides the kind with 2.
            int alpha = 32;
            if(!this.data.friendly) {
               type = 1;
               alpha = 100;
            }

            if(world.getHoverNode() == this) {
               type = 2;
            }

            // Effects 2, 3, 5 and 6 also have a back layer, taken from the sheet's second
            // 150-pixel row and drawn before the body, and only while effectFrame is in its
            // visible phase from 100.
            if((this.data.effect == 2 || this.data.effect == 3 || this.data.effect == 5 || this.data.effect == 6) && effectImages[this.data.effect] != null && this.effectFrame >= 100) {
               int f = this.effectFrame - 100;
               g.drawSpriteClipped(effectImages[this.data.effect], x, y, f * 150, 150, 150, 150, 5, 0);
            }

            MonsterFashionGeometry.drawWorld(g, frame[status], x, y, srcY, srcX, 150, 150, type, alpha, this.data.appearance, this.posX, this.posY, this.data.monsterId);
            if(this.data.aura > 0 && auraImages[0] != null) {
               // The tens digit of aura picks the aura image and the ones digit its colour: aura
               // 13 uses auraImages[1] tinted with rankColors[2]. Frames change every 4 ticks and
               // loop over 8.
               int f = this.data.aura % 10;
               int effectArray = this.data.aura / 10;
               int frameIdx2 = this.animTick / 4;
               int idx = frameIdx2 % 8;
               g.drawSpriteClipped(auraImages[effectArray], x, y, idx * 150, 0, 150, 150, 6, rankColors[f - 1]);
               // blinkTick runs from 0 to 200, so this second layer plays its 8 frames once in the
               // first 32 of every 201 ticks.
               if(this.blinkTick < 32) {
                  frameIdx2 = this.blinkTick / 4;
                  idx = frameIdx2 % 8;
                  g.drawSpriteClipped(auraImages[effectArray], x, y, idx * 150, 150, 150, 150, 6, -797690);
               }
            }

            if(this.data.effect > 0 && effectImages[this.data.effect] != null && this.effectFrame >= 100) {
               int f = this.effectFrame - 100;
               g.drawSpriteClipped(effectImages[this.data.effect], x, y, f * 150, 0, 150, 150, 5, 0);
            }
         }

         // Chat text is centred over a shaded 100-pixel strip 60 pixels above the position.
         if(this.data.chatText.length() > 0) {
            int textX = x + 75 - TextLabel.measureText(this.data.chatText) / 2;
            int textY = this.posY - 60;
            g.shadeRect(this.posX - 50, textY - 1, 100, 14, -471544);
            g.drawString(this.data.chatText, textX, textY, 0);
         }

         WingClient.drawWorldFront(this, g);
      }
   }

   @Override
   public final void drawOverlay(RenderCanvas g) {
      int x = this.posX - 75;
      int y = this.posY - 87;
      // Bars and labels show for every unit when showBars is set, otherwise only for the hovered
      // unit.
      if(world.showBars || world.getHoverNode() == this) {
         int hpY = this.posY - 64;
         // The percent, clamped to 0 to 100, is the width of the filled part; the remaining 100 -
         // w pixels are drawn in the second colour.
         int w = CombatVitals.percent(this.data.hp, this.data.maxHp);
         if(w < 0) {
            w = 0;
         } else if(w > 100) {
            w = 100;
         }

         g.shadeRect(x + 25, hpY, w, 2, -65536);
         g.shadeRect(x + 25 + w, hpY, 100 - w, 2, -16777216);
         // Each further line goes 14 pixels higher, so the stack grows upward from the bar.
         hpY -= 14;
         int nameX = x + 75 - this.nameWidth / 2;
         if(this.data.shield > 0) {
            SceneContext.drawName(g, this.data.name, nameX, hpY, -983296);
         } else {
            SceneContext.drawName(g, this.data.name, nameX, hpY, this.data.getNameColor());
         }

         if(this.data.guildId > 0) {
            hpY -= 14;
            // The badge is a 16-pixel cell, chosen by guildBadge, in row 720 of the shared sprite.
            g.drawSpriteRegion(GroundLootLabel.sprite, x + 25, hpY, this.data.guildBadge << 4, 720, 16, 16);
            int col = MailCategories.colors[this.data.guildId];
            int lbl1x = x + 43;
            int lbly = hpY + 2;
            SceneContext.drawName(g, this.data.guildName, lbl1x, lbly, col);
            lbl1x += TextLabel.measureText(this.data.guildName);
            g.drawChar('-', lbl1x, lbly, 16777215);
            lbl1x += 6;
            SceneContext.drawName(g, MailCategories.labels[this.data.guildRank], lbl1x, lbly, col);
         }

         if(this.data.scores != null) {
            int[] scores = this.data.scores;
            int shown = 0;
            int maxValue = 0;
            int maxScoreIndex = 0;
            int color = -1;

            // Indices 4, 10 and 11 are never shown. Each rank from 1 to 3 gets its own line and
            // colour, and the smallest positive rank is remembered. With scores {0, 7, 40} no line
            // is drawn here and index 1 with rank 7 is kept, so the fallback below shows that
            // single line.
            for(int i = 0; i < scores.length; ++i) {
               if(i != 4 && i != 10 && i != 11) {
                  if(scores[i] > 0 && (maxValue == 0 || scores[i] < maxValue)) {
                     maxValue = scores[i];
                     maxScoreIndex = i;
                  }

                  if(scores[i] != 0 && scores[i] < 4) {
                     ++shown;
                     hpY -= 14;
                     if(scores[i] == 1) {
                        color = -4096;
                     } else if(scores[i] == 2) {
                        color = -16724737;
                     } else if(scores[i] == 3) {
                        color = -16711870;
                     }

                     SceneContext.drawName(g, (new StringBuilder()).append(ScoreRankClient.headTitle(i)).append(" ").append(scores[i]).toString(), nameX, hpY, color);
                  }
               }
            }

            // with no top-three rank, show the best rank up to 100
            if(shown <= 0 && maxValue <= 100 && maxValue != 0 && maxScoreIndex != 4 && maxScoreIndex != 10 && maxScoreIndex != 11) {
               hpY -= 14;
               SceneContext.drawName(g, (new StringBuilder()).append(ScoreRankClient.headTitle(maxScoreIndex)).append(" ").append(scores[maxScoreIndex]).toString(), nameX, hpY, -1);
            }
         }
      }

      if(this.title != null) {
         int titleWidth = this.title.getWidth();
         int titleHeight = this.title.getHeight();
         int titleY = this.posY - 64 - titleHeight;
         g.shadeRect(x + 11, titleY, titleWidth + 8, titleHeight + 6, -1627389952);
         this.title.paint(g, x + 15, titleY + 4, 0, 0);
      }

      if(this.banner != null) {
         // Centred on the 150-pixel frame, 12 pixels below its top.
         int bannerX = x - this.banner.getWidth() / 2 + 75;
         int bannerY = y + 12;
         this.banner.paint(g, bannerX, bannerY, 0, 0);
      }

      this.drawFloatingNumbers(g);
   }

   @Override
   public final void update(long now) {
      // now is replaced by the wall clock before it is passed on and compared.
      now = System.currentTimeMillis();
      super.update(now);
      if(this.titleTime > 0L && now - this.titleTime > 15000L) {
         this.titleTime = 0L;
         this.title = null;
      }

      if(this.bannerTime > 0L && now - this.bannerTime > 3000L) {
         this.banner = null;
         this.bannerTime = 0L;
      }

      // Effect 4 has 16 frames, so effectFrame runs from 0 to 115 and wraps: about 5 seconds
      // hidden, then 0.8 seconds shown.
      if(this.data.effect > 0 && now - this.effectTime > 50L) {
         ++this.effectFrame;
         this.effectTime = now;
         if(this.effectFrame >= 100 + cycleLengths[this.data.effect]) {
            this.effectFrame = 0;
         }
      }

      int px = world.getMouseX();
      int py = world.getMouseY();
      // The unit is hovered when the mouse is strictly inside a 30-pixel-wide body box running
      // from 50 pixels above to 2 below the position, or inside the 100 by 14 chat strip while
      // chat text exists.
      if((px <= this.posX - 15 || px >= this.posX + 15 || py <= this.posY - 50 || py >= this.posY + 2) && (px <= this.posX - 50 || px >= this.posX + 50 || py <= this.posY - 60 || py >= this.posY - 46 || this.data.chatText.length() <= 0)) {
         this.hovered = false;
      } else {
         this.hovered = true;
      }

      ++this.animTick;
      if(this.blinkTick < 200) {
         ++this.blinkTick;
      } else {
         this.blinkTick = 0;
      }

   }
}
