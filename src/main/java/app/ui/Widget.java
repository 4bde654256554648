/*
 * Implements a lightweight AWT container that keeps its own geometry in bounds and mirrors its
 * children in an array ordered like the AWT component list. Painting bypasses AWT: paintTo draws
 * the backdrop, an aligned icon, and the children from last to first, each with the canvas clipped
 * and translated, then the overlay. Repaint requests, tooltips, popup menus and overlays climb the
 * parent chain, shifted by each widget's position, until an override such as RootPane handles
 * them. Ticks run down the tree from the root's render loop.
 */
package app.ui;

import app.util.AppletUtil;
import app.util.ObjectList;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public class Widget extends Container {
   /**
    * Scratch rectangle reused by paintTo for each child's clip and by processMouseEvent as a
    * tooltip anchor; every use overwrites it.
    */
   protected Rectangle clipRect = new Rectangle();
   /**
    * Holds the canvas clip read before each child and restored after it.
    */
   private Rectangle visibleClip = new Rectangle();
   /**
    * Position and size read by getX, getY, getWidth and getHeight instead of the AWT fields.
    */
   protected Rectangle bounds = new Rectangle();
   private boolean ticksEnabled = true;
   /**
    * Chooses whether the press tooltip follows the pointer (true) or is anchored to this widget's
    * rectangle.
    */
   private boolean pressUnbounded = true;
   /**
    * Paint and tick order; slots from childCount on are null, and when full the array grows to
    * 2n+1, giving capacities 1, 3, 7, 15.
    */
   private Widget[] children = new Widget[0];
   private int childCount;
   private Drawable backdrop;
   private Paintable icon;
   private Drawable overlay;
   /**
    * Bit flags read by paintTo: 8 centers the icon horizontally, otherwise 2 right-aligns it; 16
    * centers it vertically, otherwise 4 bottom-aligns it; with none it sits top-left.
    */
   private int alignment;
   private Paintable pressTarget;
   private Object userData;

   public final Widget getChild(int index) {
      return this.children[index];
   }

   public void setLocation(int x, int y) {
      this.setBounds(x, y, this.getWidth(), this.getHeight());
   }

   public void paintComponents(Graphics graphics) {
   }

   public int getX() {
      return this.bounds.x;
   }

   protected void addImpl(Component component, Object constraints, int index) {
      // Children are either put in front or appended (-1); the children array mirrors the AWT order.
      if(index > 0) {
         index = 0;
      }

      // Any component that is not a Widget fails this cast before it joins the AWT list.
      Widget child = (Widget)component;
      super.addImpl(component, constraints, index);
      if(this.childCount >= this.children.length) {
         Widget[] grown = new Widget[(this.childCount << 1) + 1];

         for(int pos = 0; pos < this.childCount; ++pos) {
            grown[pos] = this.children[pos];
         }

         this.children = grown;
      }

      // For a front insert with three children, entries 0..2 shift to 1..3 and the new child takes
      // slot 0; the capacity check above guarantees slot childCount exists.
      if(index != -1 && index < this.childCount) {
         for(int pos = this.childCount; pos > index; --pos) {
            this.children[pos] = this.children[pos - 1];
         }

         this.children[index] = child;
      } else {
         this.children[this.childCount] = child;
      }

      // Runs after super.addImpl has set the child's parent, so the child's area reaches the root.
      child.repaint();
      ++this.childCount;
   }

   public final void disableTicks(boolean disabled) {
      this.ticksEnabled = false;
   }

   public final void setOverlay(Drawable overlay) {
      Drawable previous = this.overlay;
      this.overlay = overlay;
      if(previous != overlay) {
         this.repaint();
      }

   }

   public final Drawable getOverlay() {
      return this.overlay;
   }

   public void onChildFocus(Widget child, boolean forward) {
   }

   public void transferFocus() {
      this.passFocusUp(true);
   }

   /**
    * The base onChildFocus ignores the request; RootPane's override moves focus.
    */
   public final void passFocusUp(boolean forward) {
      Widget parent;
      if(this.getParent() instanceof Widget && (parent = (Widget)this.getParent()) != null) {
         parent.onChildFocus(this, forward);
      }

   }

   public void update(Graphics graphics) {
      this.paint(graphics);
   }

   /**
    * Visits children from last to first, in the order paintTo draws them; with ticks disabled the
    * whole subtree is skipped.
    */
   public void tick(long now) {
      if(this.ticksEnabled) {
         int count = this.childCount;

         Widget child;
         for(int index = count - 1; index >= 0; --index) {
            if((child = this.children[index]) != null) {
               child.tick(now);
            }
         }
      }

   }

   /**
    * Shifts the point into the parent's coordinates and hands it up; a widget whose parent is not
    * a Widget drops the request.
    */
   public void showPopupMenu(String[] items, String[] commands, ActionListener listener, int x, int y) {
      if(this.getParent() instanceof Widget) {
         x += this.getX();
         y += this.getY();
         ((Widget)this.getParent()).showPopupMenu(items, commands, listener, x, y);
      }

   }

   /**
    * Depth-first, parent before children, in AWT order; this is the cycle order
    * RootPane.onChildFocus walks.
    */
   public final void collectFocusable(ObjectList list) {
      if(this.isFocusTraversable()) {
         list.add(this);
      }

      int count = this.getComponentCount();

      for(int index = 0; index < count; ++index) {
         Widget child;
         (child = (Widget)this.getComponent(index)).collectFocusable(list);
      }

   }

   public void setSize(Dimension size) {
      this.setSize(size.width, size.height);
   }

   public void setSize(int width, int height) {
      this.setBounds(this.getX(), this.getY(), width, height);
   }

   public final Paintable getPressTarget() {
      return this.pressTarget;
   }

   /**
    * MOUSE_EVENT_MASK (16) lets processMouseEvent get mouse events without listeners; clearing the
    * target leaves it on.
    */
   public final void setPressTarget(Paintable target) {
      this.pressTarget = target;
      if(this.pressTarget != null) {
         this.enableEvents(16L);
      }

   }

   /**
    * Repaints the old area before moving and the new one after, so vacated and newly covered
    * pixels are both redrawn; unchanged bounds repaint nothing.
    */
   public void setBounds(int x, int y, int width, int height) {
      if(x != this.bounds.x || y != this.bounds.y || width != this.bounds.width || height != this.bounds.height) {
         this.repaint();
         this.bounds.setBounds(x, y, width, height);
         super.setBounds(x, y, width, height);
         this.repaint();
      }

   }

   /**
    * Shifts the point and anchor by this widget's position at each level so they arrive in root
    * coordinates; the anchor is translated in place, changing the caller's rectangle.
    */
   public void showTooltip(Rectangle anchor, Paintable content, int x, int y) {
      if(this.getParent() != null) {
         Widget parent = (Widget)this.getParent();
         x += this.getX();
         y += this.getY();
         if(anchor != null) {
            anchor.translate(this.getX(), this.getY());
         }

         parent.showTooltip(anchor, content, x, y);
      }

   }

   public int getWidth() {
      return this.bounds.width;
   }

   /**
    * Repaints the child's area while it still has a parent, then closes the gap in children and
    * nulls the last slot.
    */
   public void remove(int index) {
      this.children[index].repaint();
      super.remove(index);

      for(int pos = index; pos < this.childCount - 1; ++pos) {
         this.children[pos] = this.children[pos + 1];
      }

      this.children[this.childCount - 1] = null;
      --this.childCount;
   }

   /**
    * Clears every slot, not just the first childCount, and repaints so the old children's pixels
    * are redrawn.
    */
   public void removeAll() {
      super.removeAll();

      for(int index = 0; index < this.children.length; ++index) {
         this.children[index] = null;
      }

      this.childCount = 0;
      this.repaint();
   }

   public final void setBackdrop(Drawable backdrop) {
      Drawable previous = this.backdrop;
      this.backdrop = backdrop;
      if(previous != backdrop) {
         this.repaint();
      }

   }

   public final void bringToFront() {
      Container parent;
      if((parent = this.getParent()) != null) {
         // Already frontmost; skips the reorder and the repaint that would follow.
         if(parent.getComponent(0) == this) {
            return;
         }

         // Reordered in place: a removal would call removeNotify, which hides RecyclePanel. The
         // children array, which painting, ticks and getChild read, is moved the same way.
         parent.setComponentZOrder(this, 0);
         // Moving the entries before this widget down one slot puts it at index 0, which paintTo
         // draws last: A, B, C with C moved gives C, A, B.
         Widget owner = (Widget)parent;
         int index = 0;
         while(owner.children[index] != this) {
            ++index;
         }

         for(; index > 0; --index) {
            owner.children[index] = owner.children[index - 1];
         }

         owner.children[0] = this;
         // The whole parent is repainted: a frame drawn during the move may have skipped a sibling.
         parent.repaint();
      }

   }

   public void repaint() {
      this.repaint(0, 0, this.bounds.width, this.bounds.height);
   }

   /**
    * Clips to this widget's size, then passes the area up shifted by its position: a 100x50 widget
    * at (20,30) asked for (90,-5,20,20) sends (110,30,10,15).
    */
   public void repaint(long time, int x, int y, int width, int height) {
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

         Component parent;
         if((parent = this.getParent()) != null) {
            parent.repaint(time, x + this.bounds.x, y + this.bounds.y, width, height);
         }

      }
   }

   /**
    * With a press target, entering (504) shows it as a tooltip and exiting (505) or pressing (501)
    * hides it; disabled widgets drop every mouse event, including the listener dispatch in super.
    */
   protected void processMouseEvent(MouseEvent event) {
      if(this.isEnabled()) {
         if(event.getID() == 504) {
            if(pressTarget != null) {
               if(pressUnbounded) {
                  showTooltip((Rectangle)null, pressTarget, event.getX(), event.getY());
               } else {
                  clipRect.setBounds(0, 0, getWidth(), getHeight());
                  showTooltip(clipRect, pressTarget, event.getX(), event.getY());
               }
            }
         } else if(event.getID() == 505) {
            if(pressTarget != null) {
               showTooltip((Rectangle)null, (Paintable)null, 0, 0);
            }
         } else if(event.getID() == 501 && pressTarget != null) {
            showTooltip((Rectangle)null, (Paintable)null, 0, 0);
         }

         super.processMouseEvent(event);
      }
   }

   public void paint(Graphics graphics) {
   }

   /**
    * Draws in this widget's own coordinates; the caller has already translated and clipped the
    * canvas to it.
    */
   public void paintTo(RenderCanvas canvas) {
      Drawable backdrop;
      if((backdrop = this.backdrop) != null) {
         backdrop.paint(canvas, this.bounds.width, this.bounds.height);
      }

      Paintable icon;
      if((icon = this.icon) != null) {
         int iconX = 0;
         int iconY = 0;
         int iconWidth = icon.getWidth();
         int iconHeight = icon.getHeight();
         // For a 100-wide widget and a 20-wide icon, bit 8 gives x=40 and bit 2 gives x=80.
         if((this.alignment & 8) != 0) {
            iconX = (this.getWidth() - iconWidth) / 2;
         } else if((this.alignment & 2) != 0) {
            iconX = this.getWidth() - iconWidth;
         }

         if((this.alignment & 16) != 0) {
            iconY = (this.getHeight() - iconHeight) / 2;
         } else if((this.alignment & 4) != 0) {
            iconY = this.getHeight() - iconHeight;
         }

         icon.paint(canvas, iconX, iconY, 0, 0);
      }

      int count = this.childCount;

      Widget child;
      for(int index = count - 1; index >= 0; --index) {
         if((child = this.children[index]) != null && child.isVisible()) {
            int childX = child.getX();
            int childY = child.getY();
            // The child's rectangle is combined with the current clip through
            // AppletUtil.intersect; an empty result skips the child, and afterwards the
            // translation and clip are undone so each sibling starts from the same state.
            canvas.getClip(this.visibleClip);
            this.clipRect.setBounds(childX, childY, child.getWidth(), child.getHeight());
            AppletUtil.intersect(this.visibleClip, this.clipRect, this.clipRect);
            if(!this.clipRect.isEmpty()) {
               canvas.setClip(this.clipRect);
               canvas.translate(childX, childY);
               child.paintTo(canvas);
               canvas.translate(-childX, -childY);
               canvas.setClip(this.visibleClip);
            }
         }
      }

      // Drawn after the children, so it covers them.
      Drawable overlay;
      if((overlay = this.overlay) != null) {
         overlay.paint(canvas, this.bounds.width, this.bounds.height);
      }

   }

   public final void setIcon(Paintable icon) {
      Paintable previous = this.icon;
      this.icon = icon;
      if(icon != previous) {
         this.repaint();
      }

   }

   public final Paintable getIcon() {
      return this.icon;
   }

   public int getY() {
      return this.bounds.y;
   }

   public final Drawable getBackdrop() {
      return this.backdrop;
   }

   public int getHeight() {
      return this.bounds.height;
   }

   public final Object getUserData() {
      return this.userData;
   }

   public final void setUserData(Object userData) {
      this.userData = userData;
   }

   /**
    * Icon size when an icon is set, otherwise AWT's own preferred size.
    */
   public Dimension getPreferredSize() {
      return this.icon != null ? new Dimension(this.icon.getWidth(), this.icon.getHeight()) : super.getPreferredSize();
   }

   public final void setAlignment(int alignment) {
      if(alignment != this.alignment) {
         this.alignment = alignment;
         this.repaint();
      }
   }

   /**
    * Same upward chain as showTooltip, but only the point is shifted and the source passes
    * unchanged.
    */
   public void showOverlay(Paintable content, TooltipSource source, int x, int y) {
      if(this.getParent() != null) {
         ((Widget)this.getParent()).showOverlay(content, source, x + this.getX(), y + this.getY());
      }

   }

   public void setLocation(Point point) {
      this.setLocation(point.x, point.y);
   }
}
