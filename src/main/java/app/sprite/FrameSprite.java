/*
 * Looping image animation placed at a fixed point. The constructor maps a type to a consecutive
 * run of images in SceneContext.sprites, update counts ticks, and draw picks the image for the
 * current tick.
 */
package app.sprite;

import app.ui.RenderCanvas;
import app.ui.Sprite;

public final class FrameSprite extends SceneNode {
   // first image id, last image id, frame delay
   private static final int[][] frameTable = new int[][]{{316, 320, 1}, {321, 324, 2}, {325, 332, 1}, {366, 373, 1}, {418, 426, 1}, {427, 435, 1}, {436, 444, 1}, {445, 453, 1}, {761, 770, 1}, {782, 786, 5}, {787, 791, 5}};
   private Sprite[] images;
   private int frameCounter;
   private int frameDelay = 1;
   private int layer;

   /**
    * Finds the first table row whose range holds type and plays that whole range from its first
    * image, with the row's delay doubled; type 322 plays images 321 to 324, switching every 4
    * ticks. A type not in the table plays only its own image with delay 1. Missing images are
    * reported here and skipped by draw.
    */
   public FrameSprite(int type, int x, int y) {
      this.posX = x;
      this.posY = y;
      int first = type;
      int row = 0;

      while(true) {
         if(row < frameTable.length) {
            if(type < frameTable[row][0] || type > frameTable[row][1]) {
               ++row;
               continue;
            }

            this.images = new Sprite[frameTable[row][1] - frameTable[row][0] + 1];
            this.frameDelay = frameTable[row][2] << 1;
            first = frameTable[row][0];
         }

         if(this.images == null) {
            this.images = new Sprite[1];
         }

         for(int i = 0; i < this.images.length; ++i) {
            this.images[i] = SceneContext.sprites[first + i];
            if(this.images[i] == null) {
               System.out.println((new StringBuilder()).append("image not found:").append(first + i).toString());
            }
         }

         return;
      }
   }

   @Override
   public final int getLayer() {
      return this.layer;
   }

   public final void setLayer(int layer) {
      this.layer = layer;
   }

   @Override
   public final int getRows() {
      return 1;
   }

   @Override
   public final void draw(RenderCanvas g) {
      // With delay 4 and 4 images, tick 9 gives 9/4 % 4 = 2.
      int index = this.frameCounter / this.frameDelay % this.images.length;
      if(this.images[index] != null) {
         g.drawSpriteAt(this.images[index], this.posX, this.posY);
      }

   }

   @Override
   public final void update(long now) {
      // Advances once per update call, so playback speed follows the update rate.
      ++this.frameCounter;
   }
}
