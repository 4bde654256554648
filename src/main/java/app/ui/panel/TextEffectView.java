/*
 * Animates a one-line text message with an icon over a shaded strip near the bottom of the widget,
 * plus one of three decorations, for a fixed number of seconds. setText lays out per-character
 * positions and colours for a move mode and prepares the particle state; tick advances a
 * three-phase state (enter, hold, leave) and the particles; paintTo draws from the same arrays.
 * layout sets the static baseY landing row, shared by every instance, and should run once the size
 * is known and before setText. When the deadline passes the text is cleared, which stops both
 * drawing and ticking.
 */
package app.ui.panel;

import app.sprite.ParticleConfig;
import app.sprite.ParticleEmitter;
import app.ui.RenderCanvas;
import app.ui.Sprite;
import app.ui.TextLabel;
import app.ui.Widget;

public final class TextEffectView extends Widget {
   private String           primaryText = "";
   private String           highlightText = "";
   private String           text = "";
   /**
    * One animation counter per fixed path point, cycling 0..19, used by particle mode 1.
    */
   private int[]            frames = new int[pathX.length];
   /**
    * Fixed capacity of 100 packed particles; particleCount is the number in use.
    */
   private int[]            particles = new int[100];
   private int              particleCount;
   /**
    * Holds each character's target x in move mode 1 and a packed velocity in move mode 2.
    */
   private int[]            velocities;
   private int[]            xs;
   private int[]            ys;
   private int[]            charColors;
   private char[]           chars;
   private int              textWidth;
   private int              spriteIndex;
   private int              moveMode;
   private int              particleMode;
   private int              phase;
   private long             deadline;
   private int              alpha = 255;
   private ParticleEmitter particleSystem;
   /**
    * Ten fixed points, paired by index with pathY, where particle mode 1 draws its animated
    * sprites.
    */
   private static final int[] pathX = new int[]{330, 242, 147, 182, 258, 330, 400, 477, 512, 416};
   private static final int[] pathY = new int[]{106, 59, 119, 217, 296, 358, 296, 217, 119, 59};
   /**
    * Paired by index as spawn x and y: indices 0..7 give x 0 with y 0..350 down the left edge, and
    * 8..19 give y 0 with x 50..600 along the top.
    */
   private static final int[] thresholdsHigh = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 50, 100, 150, 200, 250, 300, 350, 400, 450, 500, 550, 600};
   private static final int[] thresholdsLow = new int[]{0, 50, 100, 150, 200, 250, 300, 350, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
   private static final int[] palette = new int[]{14402564, 16777215, 14360556, 1635204, 1060093};
   private static int       baseY = 0;
   public static Sprite     sprite;

   public final void layout() {
      // Sixty pixels up lands text inside the 24-pixel strip paintTo shades from height - 66.
      baseY = this.getHeight() - 60;
   }

   /**
    * An empty text throws in moveMode 0 (chars[middle]) and later in paintTo (xs[0]). Also, if
    * primaryText or highlightText is empty, its loop is skipped.
    */
   public final void setText(String primaryText, String highlightText, String text, int spriteIndex, int moveMode, int particleMode, int durationSeconds) {
      this.text = "";
      char[] textChars = new char[text.length()];
      text.getChars(0, text.length(), textChars, 0);
      int[] newXs = new int[textChars.length];
      int[] newYs = new int[textChars.length];
      int[] newColors = new int[textChars.length];
      this.chars = textChars;
      this.xs = newXs;
      this.ys = newYs;
      this.charColors = newColors;
      this.spriteIndex = spriteIndex;
      this.moveMode = moveMode;
      this.particleMode = particleMode;
      this.velocities = new int[this.xs.length];
      this.textWidth = TextLabel.measureText(text);
      this.text = text;
      this.primaryText = primaryText;
      this.highlightText = highlightText;

      for(int i = 0; i < this.chars.length; ++i) {
         this.charColors[i] = 16777215;
      }

      int index;
      // Matches are found without overlap, since each search resumes after the previous match; in
      // "abab" with "ab" they are at 0 and 2.
      for(index = this.primaryText.length() == 0 ? -1 : this.text.indexOf(this.primaryText, 0); index >= 0; index = this.text.indexOf(this.primaryText, index + this.primaryText.length())) {
         for(int i = 0; i < this.primaryText.length(); ++i) {
            this.charColors[index + i] = '\uff00';
         }
      }

      // The highlight search starts from the position where the primary search ended
      for(int highlightIndex = this.highlightText.length() == 0 ? -1 : this.text.indexOf(this.highlightText, index + this.highlightText.length()); highlightIndex >= 0; highlightIndex = this.text.indexOf(this.highlightText, highlightIndex + this.highlightText.length())) {
         for(int i = 0; i < this.highlightText.length(); ++i) {
            // Runs after the primary pass, so a highlight match overrides the primary colour on
            // shared characters.
            this.charColors[highlightIndex + i] = '\uf0f0';
         }
      }

      switch (moveMode) {
         case 0: {
            // Builds a chevron with the middle character highest: for 5 characters, index 2 sits
            // at the start row, 1 and 3 five pixels lower, 0 and 4 ten pixels lower.
            int middle = this.chars.length / 2;
            int middleWidth = TextLabel.charWidth(this.chars[middle]);
            // The extra 12 shifts the text right to leave room for the icon that paintTo draws 26
            // pixels left of the first character.
            int x = this.getWidth() / 2 - middleWidth / 2 + 12;
            int y = this.getHeight() / 8 - 10;

            for(int i = middle - 1; i >= 0; --i) {
               x -= TextLabel.charWidth(this.chars[i]);
               y += 5;
               this.xs[i] = x;
               this.ys[i] = y;
            }

            int rightX = this.getWidth() / 2 - middleWidth / 2 + 12;
            int rightY = this.getHeight() / 8 - 10;

            for(int i = middle; i < this.chars.length; ++i) {
               this.xs[i] = rightX;
               this.ys[i] = rightY;
               rightX += TextLabel.charWidth(this.chars[i]);
               rightY += 5;
            }
            break;
         }
         case 1: {
            // Characters start just past the right edge in reading order, each storing its centred
            // resting x in velocities.
            int startX = this.getWidth();
            int targetX = this.getWidth() / 2 - this.textWidth / 2 + 12;

            for(int i = 0; i < this.chars.length; ++i) {
               this.xs[i] = startX;
               this.ys[i] = baseY;
               this.velocities[i] = targetX;
               int charWidth = TextLabel.charWidth(this.chars[i]);
               startX += charWidth;
               targetX += charWidth;
            }
            break;
         }
         default: {
            int x = this.getWidth() / 2 - this.textWidth / 2 + 12;

            for(int i = 0; i < this.chars.length; ++i) {
               this.xs[i] = x;
               this.ys[i] = 0
                  - (int)(this.getHeight() * Math.random() * this.chars.length / 3.0);
               x += TextLabel.charWidth(this.chars[i]);
            }
            break;
         }
      }

      if (particleMode == 0) {
         for(int i = 0; i < this.frames.length; ++i) {
            this.frames[i] = 0;
         }
      } else if (particleMode == 1) {
         this.particleCount = 0;
      } else {
         ParticleConfig config = new ParticleConfig();
         config.spawnRate = 0.06F;
         config.spread = 1.0471976F;
         config.lifetimeMin = 500;
         config.lifetimeMax = 2000;
         config.speedMin = 22000;
         config.speedMax = 40000;
         config.gravityMin = 20;
         config.gravityMax = 100;
         this.particleSystem = new ParticleEmitter(config);
         // The emitter is placed at mid-width, 210 pixels down, and updated once with the current
         // time so its timing starts now.
         this.particleSystem.setSpawnTimer(Integer.MAX_VALUE);
         this.particleSystem.setSpawnPosition(this.getWidth() / 2, 210);
         this.particleSystem.setColors(palette);
         this.particleSystem.update(System.currentTimeMillis());
      }

      this.alpha = 255;
      // durationSeconds sets when the text is cleared; phase 0 is the entry animation.
      this.deadline = System.currentTimeMillis() + (long)(durationSeconds * 1000);
      this.phase = 0;
   }

   @Override
   public final void paintTo(RenderCanvas canvas) {
      if (this.text.length() != 0) {
         canvas.shadeRect(0, this.getHeight() - 66, this.getWidth(), 24, -1627389952);
         int iconX = this.xs[0] - 26;
         int iconY = this.ys[0] - 6;
         // The icon comes from row 690 of the sheet, in 24-pixel cells chosen by spriteIndex,
         // placed relative to the first character.
         canvas.drawSpriteAlpha(GameContext.iconSheet, iconX, iconY, this.spriteIndex * 24, 690, 24, 24, this.alpha);

         for(int i = 0; i < this.chars.length; ++i) {
            canvas.drawCharAlpha(this.chars[i], this.xs[i], this.ys[i], this.charColors[i], this.alpha);
         }

         if (sprite == null) {
            // Without the shared sprite only the particle layer is skipped; text and icon are
            // already drawn.
            return;
         }

         if (this.particleMode == 0) {
            // Each particle is packed as x + y * 1000 + frame * 1000000 + large * 10000000
            for(int i = 0; i < this.particleCount; ++i) {
               // Example: 13045120 decodes to x 120, y 45, frame 3, large 1, so x and y must stay
               // below 1000.
               int x = this.particles[i] % 1000;
               int y = this.particles[i] / 1000 % 1000;
               int frame = this.particles[i] / 1000000 % 10;
               int large;
               if ((large = this.particles[i] / 10000000 % 10) > 0) {
                  canvas.drawSpriteClipped(sprite, x - 12, y - 12, frame * 24, 30, 24, 24, 5, 0);
               } else {
                  // Small particles use 16-pixel cells starting at column 144; frames 0..5 reach
                  // column 224.
                  canvas.drawSpriteClipped(sprite, x - 8, y - 8, (frame << 4) + 144, 30, 16, 16, 5, 0);
               }
            }

            return;
         }

         if (this.particleMode == 1) {
            for(int i = 0; i < pathX.length; ++i) {
               canvas.drawSpriteClipped(
                  sprite, pathX[i] - 15, pathY[i] - 15, (this.frames[i] >> 2) * 30, 0, 30, 30, 5, 0
               );
            }

            return;
         }

         // The emitter draws with a static sprite field, so it is set from this class's sprite
         // before each draw.
         ParticleEmitter.sprite = sprite;
         this.particleSystem.draw(canvas);
      }
   }

   @Override
   public final void tick(long now) {
      if (this.text.length() != 0) {
         if (now > this.deadline) {
            this.text = "";
         } else {
            if (this.moveMode == 0) {
               if (this.phase == 0) {
                  boolean landed = true;

                  for(int i = 0; i < this.chars.length; ++i) {
                     this.ys[i] += 6;
                     // A character counts as landed only once it passes baseY and is clamped; the
                     // phase moves on when every character has landed.
                     if (this.ys[i] > baseY) {
                        this.ys[i] = baseY;
                     } else {
                        landed = false;
                     }
                  }

                  if (landed) {
                     this.phase = 1;
                  }
               } else if (this.phase == 1) {
                  // The hold phase lasts until less than one second remains, leaving that second
                  // for the exit.
                  if (this.deadline - now < 1000L) {
                     this.phase = 2;
                  }
               } else if (this.phase == 2) {
                  // Fades by 2 per tick during the last second.
                  this.alpha -= 2;
               }
            } else if (this.moveMode == 1) {
               if (this.phase == 0) {
                  // Sliding stops once the first character is left of its target, so the text can
                  // rest up to 5 pixels short of it.
                  if (this.xs[0] >= this.velocities[0]) {
                     for(int i = 0; i < this.chars.length; ++i) {
                        this.xs[i] -= 5;
                     }
                  } else {
                     this.phase = 1;
                  }
               } else if (this.phase == 1) {
                  if (this.deadline - now < 1000L) {
                     this.phase = 2;
                  }
               } else if (this.phase == 2) {
                  // On exit the text keeps sliding left off the widget.
                  for(int i = 0; i < this.chars.length; ++i) {
                     this.xs[i] -= 5;
                  }
               }
            } else if (this.moveMode == 2) {
               if (this.phase == 0) {
                  int landed = 1;

                  for(int i = 0; i < this.chars.length; ++i) {
                     // Falls 50 pixels per tick, much faster than move mode 0's 6.
                     this.ys[i] += 50;
                     if (this.ys[i] > baseY) {
                        this.ys[i] = baseY;
                     } else {
                        landed = 0;
                     }
                  }

                  if (landed != 0) {
                     this.phase = 1;
                     int count = 0;

                     // Velocity packed as dy << 16 | dx
                     for(int i = 0; i < this.chars.length; ++i) {
                        // dx ranges from -19 to 30 and dy from -19 to 40, giving each character
                        // its own scatter direction for the exit.
                        int dx = 30 - (int)(Math.random() * 50.0);
                        int dy = 40 - (int)(Math.random() * 60.0);
                        this.velocities[i] = dy << 16 | dx;
                     }
                  }
               } else if (this.phase == 1) {
                  if (this.deadline - now < 1000L) {
                     this.phase = 2;
                  }
               } else if (this.phase == 2) {
                  for(int i = 0; i < this.chars.length; ++i) {
                     this.xs[i] += this.velocities[i] & '\uffff';
                     this.ys[i] += this.velocities[i] >> 16;
                  }
               }
            }

            if (this.particleMode == 0) {
               // Spawns at most one particle per tick with about a 10% chance, and only while
               // capacity remains.
               if (this.particleCount < this.particles.length && Math.random() * 100.0 < 10.0) {
                  int spawn = (int)(Math.random() * (double)thresholdsHigh.length);
                  int spawnX = thresholdsHigh[spawn];
                  int spawnY = thresholdsLow[spawn];
                  int frame = 0;
                  int large = (int)(Math.random() * 2.0);
                  this.particles[this.particleCount++] = spawnX + spawnY * 1000 + large * 10000000;
               }

               for(int i = 0; i < this.particleCount; ++i) {
                  int x = this.particles[i] % 1000;
                  int y = this.particles[i] / 1000 % 1000;
                  int frame = this.particles[i] / 1000000 % 10;
                  int large = this.particles[i] / 10000000 % 10;
                  // Each tick a particle drifts 1–2 pixels right and 2–6 down, and about one tick
                  // in ten picks a new frame 0..5.
                  int newX = x + (int)(1.0 + Math.random() * 2.0);
                  int newY = y + (int)(2.0 + Math.random() * 5.0);
                  if (newX <= this.getWidth() && newY <= this.getHeight()) {
                     if (Math.random() > 0.8999999761581421) {
                        frame = (int)(Math.random() * 6.0);
                     }

                     this.particles[i] = newX + newY * 1000 + frame * 1000000 + large * 10000000;
                  } else {
                     // Removes by moving the last particle into this slot; that moved particle is
                     // not advanced until the next tick.
                     this.particles[i] = this.particles[--this.particleCount];
                  }
               }
            } else if (this.particleMode == 1) {
               for(int i = 0; i < this.frames.length; ++i) {
                  // Wraps at 20 so the frame shift in paintTo stays within 0..4.
                  this.frames[i] = (this.frames[i] + 1) % 20;
               }
            } else if (this.particleMode == 2) {
               this.particleSystem.update(now);
            }
         }
      }
   }
}
