/*
 * Acts as the top-level widget: it stacks five layers (content, float, menu, overlay, tooltip) and
 * sends ordinary add and remove calls to the content layer. Repaint requests from any thread are
 * clipped to the root and merged into dirtyRegions under dirtyLock. The first paint call starts a
 * render thread. Each frame it ticks the widget tree, snapshots and merges the dirty rectangles,
 * paints only those into a RenderCanvas, and asks the parent to repaint their union. Popup menus,
 * tooltips and overlays bubble up from descendant widgets in root coordinates and are placed here.
 */
package app.ui;

import app.util.AppletUtil;
import app.util.Bootstrap;
import app.util.ObjectList;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionListener;

/**
 * Runs the render loop on its own thread; paint starts it lazily and it ends once the pane has no
 * parent.
 */
public final class RootPane extends Widget implements Runnable {
   private RenderCanvas renderer;
   /**
    * Frames per second; run divides 1000 by it to get the frame budget, so 40 gives 25 ms per
    * frame.
    */
   private int frameRate = 40;
   private Thread thread;
   /**
    * Pending repaint rectangles in root coordinates; empty entries are free slots, and the array
    * grows one slot at a time when no slot is free or overlapping.
    */
   private Rectangle[] dirtyRegions = new Rectangle[]{new Rectangle(0, 0, 0, 0)};
   private final Object dirtyLock = new Object();
   /**
    * Render-thread snapshot of dirtyRegions, reused each frame so painting happens outside the
    * lock while new requests collect.
    */
   private Rectangle[] dirtyCopy = new Rectangle[]{new Rectangle(0, 0, 0, 0)};
   /**
    * Union of the frame's merged rectangles; the parent is asked to repaint only this area.
    */
   private Rectangle dirtyBounds = new Rectangle();
   private Widget tooltip;
   private OverlayLayer overlay2;
   private Widget floatLayer;
   private MenuLayer menuLayer;
   /**
    * Bottom layer that holds the children given to the root through addImpl, remove and removeAll.
    */
   Widget contentLayer;

   public final void removeAll() {
      this.contentLayer.removeAll();
   }

   /**
    * Sends every add on the root into the content layer; the constructor goes around this with
    * super.addImpl to install the fixed layers.
    */
   protected final void addImpl(Component component, Object constraints, int index) {
      this.contentLayer.add(component, constraints, index);
   }

   public final void resetFrameRate(int rate) {
      this.frameRate = 40;
   }

   public RootPane() {
      new Bootstrap();
      this.tooltip = new Widget();
      this.overlay2 = new OverlayLayer(this);
      this.floatLayer = new Widget();
      this.menuLayer = new MenuLayer(this);
      this.contentLayer = new Widget();
      // Each layer is inserted at index 0, so the last one added ends up first in the children
      // array; paintTo draws from last to first, putting the tooltip on top and the content layer
      // at the bottom.
      super.addImpl(this.contentLayer, null, 0);
      super.addImpl(this.floatLayer, null, 0);
      super.addImpl(this.menuLayer, null, 0);
      super.addImpl(this.overlay2, null, 0);
      super.addImpl(this.tooltip, null, 0);
      // The menu layer stays hidden until showPopupMenu puts a menu on it.
      this.menuLayer.setVisible(false);
   }

   public final void repaint() {
      this.repaint(0L, 0, 0, this.getWidth(), this.getHeight());
   }

   /**
    * Clips the request to the root's own bounds and records it rather than passing it up; in an
    * 800x600 root, (-10, 590, 50, 40) becomes (0, 590, 40, 10), and requests wholly outside are
    * dropped.
    */
   public final void repaint(long time, int x, int y, int width, int height) {
      if(x < this.bounds.width && y < this.bounds.height && x + width > 0 && y + height > 0) {
         if(x < 0) {
            width += x;
            x = 0;
         }

         if(y < 0) {
            height += y;
            y = 0;
         }

         if(x + width > this.bounds.width) {
            width = this.bounds.width - x;
         }

         if(y + height > this.bounds.height) {
            height = this.bounds.height - y;
         }

         this.addDirtyRect(x, y, width, height);
      }
   }

   /**
    * Until the render thread has built a canvas, renderer is null and nothing is drawn.
    */
   public final void paint(Graphics graphics) {
      if(this.thread == null) {
         this.thread = new Thread(this);
         this.thread.start();
      }

      if(this.renderer != null) {
         this.renderer.paintAll(graphics);
      }

   }

   /**
    * Cycles focus through the focus-traversable widgets in tree order. With three and the child at
    * index 2, forward picks (2+1)%3 = 0 and backward picks 1. If the child is not in the list,
    * current stays -1, so forward picks 0 and backward picks the last. With fewer than two, focus
    * stays.
    */
   public final void onChildFocus(Widget child, boolean forward) {
      ObjectList focusable = new ObjectList();
      this.collectFocusable(focusable);
      if(focusable.size() > 1) {
         int current = -1;

         Widget target;
         for(int index = 0; index < focusable.size(); ++index) {
            if((target = (Widget)focusable.get(index)) == child) {
               current = index;
               break;
            }
         }

         if(forward) {
            target = (Widget)focusable.get((current + 1) % focusable.size());
         } else {
            target = (Widget)focusable.get(current > 0?current - 1:focusable.size() - 1);
         }

         target.requestFocus();
      }
   }

   /**
    * Scans in order and either fills the first free slot or merges into the first overlapping one,
    * taking the bounding box: (0,0,10,10) plus (5,5,10,10) gives (0,0,15,15).
    */
   private void addDirtyRect(int x, int y, int width, int height) {
      // Its own rectangle: other threads ask for repaints while the render thread clips with
      // clipRect.
      Rectangle added = new Rectangle(x, y, width, height);
      // Locks on dirtyLock, not on the array, which is replaced when it grows.
      synchronized(this.dirtyLock) {
         int index;
         for(index = 0; index < this.dirtyRegions.length; ++index) {
            if(this.dirtyRegions[index].isEmpty()) {
               this.dirtyRegions[index].setBounds(x, y, width, height);
               break;
            }

            if(this.dirtyRegions[index].intersects(added)) {
               this.dirtyRegions[index].add(added);
               break;
            }
         }

         // Reached only when the scan found neither; index then equals the old length, so the
         // array grows by exactly one.
         if(index >= this.dirtyRegions.length) {
            Rectangle[] grown = new Rectangle[index + 1];
            System.arraycopy(this.dirtyRegions, 0, grown, 0, this.dirtyRegions.length);
            grown[index] = new Rectangle(x, y, width, height);
            this.dirtyRegions = grown;
         }

      }
   }

   /** The layer the popup menus show on (GameContext.getFloatMenu). */
   public final MenuLayer getMenuLayer() {
      return this.menuLayer;
   }

   /**
    * Flips the menu left or up by its own size when it would cross the right or bottom edge: a
    * 100-wide menu at x=750 in an 800-wide root opens at x=650.
    */
   public final void showPopupMenu(String[] items, String[] commands, ActionListener listener, int x, int y) {
      PopupMenu popupMenu = new PopupMenu(items, commands, listener);
      Widget menu = popupMenu;
      popupMenu.setMenuLayer(this.menuLayer);
      if(x + menu.getWidth() > this.getWidth()) {
         x -= menu.getWidth();
      }

      if(y + menu.getHeight() > this.getHeight()) {
         y -= menu.getHeight();
      }

      menu.setLocation(x, y);
      this.menuLayer.add(menu);
      this.menuLayer.setVisible(true);
   }

   /**
    * A null content clears the tooltip's icon but leaves its bounds as they were.
    */
   public final void showTooltip(Rectangle anchor, Paintable content, int x, int y) {
      if(content == null) {
         this.tooltip.setIcon(null);
      } else {
         // Without an anchor the tooltip sits 16 pixels right of and below the pointer and is
         // pushed back inside; a pointer at x=780 with 40-wide content in an 800-wide root ends at
         // 760.
         x += 16;
         y += 16;
         // With an anchor the pointer is ignored: the tooltip starts at the anchor's right edge,
         // top-aligned, and moves left of or above the anchor when it would overflow.
         if(anchor != null) {
            x = Math.max(0, anchor.x) + anchor.width;
            y = Math.max(0, anchor.y);
            if(x + content.getWidth() > this.bounds.width) {
               x = anchor.x - content.getWidth();
            }

            if(y + content.getHeight() > this.bounds.height) {
               y = anchor.y - content.getHeight();
            }
         } else {
            if(x + content.getWidth() > this.bounds.width) {
               x = this.bounds.width - content.getWidth();
            }

            if(y + content.getHeight() > this.bounds.height) {
               y = this.bounds.height - content.getHeight();
            }
         }

         this.tooltip.setBounds(x, y, content.getWidth(), content.getHeight());
         this.tooltip.setIcon(content);
      }
   }

   /**
    * Keeps the menu, content and overlay layers at the root's origin and the same size.
    */
   public final void setBounds(int x, int y, int width, int height) {
      super.setBounds(x, y, width, height);
      this.menuLayer.setBounds(0, 0, width, height);
      this.contentLayer.setBounds(0, 0, width, height);
      this.overlay2.setBounds(0, 0, width, height);
   }

   // Render loop: merges the dirty regions, paints them into the canvas and
   // pushes the result to the parent at the configured frame rate.
   public final void run() {
      // paint assigns thread before starting it, so run does nothing unless launched that way.
      if(this.thread != null) {
         // The first frame repaints the whole pane.
         this.addDirtyRect(0, 0, this.getWidth(), this.getHeight());

         // Once the pane is detached the loop ends and thread is cleared, so a later paint starts
         // a fresh thread.
         while(this.getParent() != null) {
            long frameStart = System.currentTimeMillis();
            this.tick(frameStart);
            // The canvas is rebuilt only when missing or smaller than the pane, so a shrinking
            // pane keeps its larger canvas.
            if(this.renderer == null || this.renderer.getWidth() < this.bounds.width || this.renderer.getHeight() < this.bounds.height) {
               if(AppletUtil.runtimeLevel > 1) {
                  this.renderer = (RenderCanvas)AppletUtil.newInstance("impl.gui.SunJvmGraphics");
               }

               if(this.renderer == null) {
                  this.renderer = new PixelImageProducer();
               }

               this.renderer.initialize(this.getWidth(), this.getHeight(), this);
            }

            RenderCanvas canvas = this.renderer;
            // Each region is copied, then emptied inside the lock, so requests made while this
            // frame paints land in the freed slots for the next frame.
            synchronized(this.dirtyLock) {
               if(this.dirtyCopy.length < this.dirtyRegions.length) {
                  this.dirtyCopy = new Rectangle[this.dirtyRegions.length];

                  for(int index = 0; index < this.dirtyCopy.length; ++index) {
                     this.dirtyCopy[index] = new Rectangle();
                  }
               }

               for(int index = 0; index < this.dirtyCopy.length; ++index) {
                  this.dirtyCopy[index].setBounds(this.dirtyRegions[index]);
                  Rectangle region = this.dirtyRegions[index];
                  this.dirtyRegions[index].height = 0;
                  region.width = 0;
               }
            }

            // Scanning from the end, each non-empty rectangle is folded into the first earlier one
            // it overlaps and then emptied, so fewer overlapping areas are painted twice.
            for(int outer = this.dirtyCopy.length - 1; outer > 0; --outer) {
               if(!this.dirtyCopy[outer].isEmpty()) {
                  for(int inner = 0; inner < outer; ++inner) {
                     if(this.dirtyCopy[inner].intersects(this.dirtyCopy[outer])) {
                        this.dirtyCopy[inner].add(this.dirtyCopy[outer]);
                        Rectangle region = this.dirtyCopy[outer];
                        this.dirtyCopy[outer].height = 0;
                        region.width = 0;
                        break;
                     }
                  }
               }
            }

            // Each remaining rectangle is painted separately with the canvas clipped to it, while
            // dirtyBounds gathers their union.
            this.dirtyBounds.setBounds(0, 0, 0, 0);
            canvas.reset();

            for(int index = 0; index < this.dirtyCopy.length; ++index) {
               if(!this.dirtyCopy[index].isEmpty()) {
                  canvas.setClip(this.dirtyCopy[index]);
                  if(this.dirtyBounds.isEmpty()) {
                     this.dirtyBounds.setBounds(this.dirtyCopy[index]);
                  } else {
                     this.dirtyBounds.add(this.dirtyCopy[index]);
                  }

                  this.paintTo(canvas);
               }
            }

            canvas.setClipRegions(this.dirtyCopy);
            // dirtyBounds is in root coordinates, so the root's position is added for the parent;
            // with nothing dirty the request has zero size.
            this.getParent().repaint(this.bounds.x + this.dirtyBounds.x, this.bounds.y + this.dirtyBounds.y, this.dirtyBounds.width, this.dirtyBounds.height);
            // Sleeps off the rest of the budget: at 40 fps a 10 ms frame sleeps 15 ms, and a frame
            // over 25 ms goes straight on.
            int delay = 1000 / this.frameRate - (int) (System.currentTimeMillis() - frameStart);
            if(delay > 0) {
               AppletUtil.sleep(delay);
            }
         }

         this.thread = null;
      }
   }

   public final void showOverlay(Paintable content, TooltipSource source, int x, int y) {
      this.overlay2.showOverlay(content, source, x, y);
   }

   /**
    * The index counts the content layer's children, not the root's fixed layers.
    */
   public final void remove(int index) {
      this.contentLayer.remove(index);
   }
}
