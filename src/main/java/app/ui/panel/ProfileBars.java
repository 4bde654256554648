/*
 * Keeps bar widths and "value/max" labels for one profile's hit points and, for Hero profiles,
 * mana, and recomputes them only when those values change. setProfile must run first: it registers
 * the widget through PlayerProfileClient, fixes the mode and fills the bars. tick then polls the
 * profile each frame and refreshes whichever bar changed. Drawing is handed entirely to
 * PlayerProfileClient.drawStatus.
 */
package app.ui.panel;

import app.model.ClassNames;
import app.model.Hero;
import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;
import game.PlayerProfileClient;

final class ProfileBars extends Widget {
   private ClassNames profile;
   private int       lastPrimary;
   private int       lastPrimaryMax;
   private int       lastSecondary;
   private int       lastSecondaryMax;
   private String    primaryLabel = "";
   private String    secondaryLabel = "";
   private int       primaryWidth;
   private int       secondaryWidth;
   private int       barX;
   private boolean   compact;
   private static final int[] gradientLight = new int[]{-485368, -1550328, -4186104, -6813696, -6813696, -4186104, -1550328, -485368};
   private static final int[] gradientDark = new int[]{-16205576, -16215824, -16226096, -16758608, -16758608, -16226096, -16215824, -16205576};
   public static final String ANYING_COMPACT_CIRCULAR_PROFILE_HUD_V2 = "ANYING_COMPACT_CIRCULAR_PROFILE_HUD_V2";

   public final void setProfile(ClassNames profile) {
      PlayerProfileClient.installStatus(this, profile);
      this.profile = profile;
      // Centres the profile name: half the widget width minus half the measured name width, so a
      // 200-pixel widget and a 60-pixel name give 100 - 30 = 70.
      this.barX = this.getWidth() / 2 - TextLabel.measureText(profile.name) / 2;
      // compact is true only for Hero profiles; it selects the 2-pixel primary margin and enables
      // the mana bar.
      this.compact = profile instanceof Hero;
      this.updatePrimaryBar();
      if (this.compact) {
         this.updateSecondaryBar();
      }
   }

   public final ClassNames getProfile() {
      return this.profile;
   }

   @Override
   public final void paintTo(RenderCanvas canvas) {
      PlayerProfileClient.drawStatus(canvas, this.profile);
   }

   public final void updatePrimaryBar() {
      // Negative hp is clamped in the profile itself, so neither width nor label goes below zero;
      // maxHp must be nonzero or the division throws ArithmeticException.
      if (this.profile.hp < 0) {
         this.profile.hp = 0;
      }

      if (this.compact) {
         // Multiplying before dividing keeps integer precision: width 102, hp 50, maxHp 100 gives
         // 50 * 100 / 100 = 50 pixels, while the other branch reserves 26 pixels instead of 2.
         this.primaryWidth = this.profile.hp * (this.getWidth() - 2) / this.profile.maxHp;
      } else {
         this.primaryWidth = this.profile.hp * (this.getWidth() - 26) / this.profile.maxHp;
      }

      this.primaryLabel = new StringBuilder(String.valueOf(this.profile.hp)).append("/").append(this.profile.maxHp).toString();
   }

   private void updateSecondaryBar() {
      if (this.profile.mana < 0) {
         this.profile.mana = 0;
      }

      // Same scheme as the primary bar with the 26-pixel margin; maxMana must be nonzero.
      this.secondaryWidth = this.profile.mana * (this.getWidth() - 26) / this.profile.maxMana;
      this.secondaryLabel = new StringBuilder(String.valueOf(this.profile.mana)).append("/").append(this.profile.maxMana).toString();
   }

   @Override
   public final void tick(long now) {
      // Recompute the bars only when the tracked values changed
      if (this.profile.hp != this.lastPrimary || this.profile.maxHp != this.lastPrimaryMax) {
         this.updatePrimaryBar();
         this.lastPrimary = this.profile.hp;
         this.lastPrimaryMax = this.profile.maxHp;
      }

      // Only heroes have a secondary bar, so it is tracked for them alone.
      if (this.compact && (this.profile.mana != this.lastSecondary || this.profile.maxMana != this.lastSecondaryMax)) {
         this.updateSecondaryBar();
         this.lastSecondary = this.profile.mana;
         this.lastSecondaryMax = this.profile.maxMana;
      }
   }
}
