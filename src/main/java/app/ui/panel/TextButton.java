/*
 * A clickable text label that centres its string and shades a strip behind it when hovered,
 * pressed or selected. Mouse events drive the hovered and pressed flags. A release inside the
 * bounds sends an ACTION_PERFORMED event, carrying the action command, to the listeners chained
 * with AWTEventMulticaster. create sets the label, command, listener and bounds in a single call.
 */
package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;

import java.awt.AWTEventMulticaster;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

public final class TextButton extends Widget {

   private String text;
   private int textWidth;
   private int textColor;
   private ActionListener listener;
   private String actionCommand;
   private boolean hovered;
   private boolean pressed;
   private boolean selected;
   /**
    * Predefined cursor 12 is HAND_CURSOR, and one instance is shared by every button.
    */
   private static Cursor handCursor = Cursor.getPredefinedCursor(12);

   public TextButton() {
      this.text = "";
      this.textColor = -1;
      this.actionCommand = "";
      this.enableEvents(16L);
      this.setCursor(handCursor);
   }

   public final void setText(String text) {
      this.text = text;
      // The measured width is cached here for centring in paintTo, so text must be changed through
      // this method to stay in step.
      this.textWidth = TextLabel.measureText(text);
   }

   // The argument is ignored; the color always goes back to the default.
   public final void resetTextColor(int color) {
      this.textColor = -1;
   }

   public final boolean isSelected() {
      return this.selected;
   }

   public final void setSelected(boolean selected) {
      // The button repaints only when the selected state actually changes.
      if(this.selected != selected) {
         this.selected = selected;
         this.repaint();
      }

   }

   public final void addActionListener(ActionListener actionListener) {
      // The multicaster chains listeners, so every added listener receives each action.
      this.listener = AWTEventMulticaster.add(this.listener, actionListener);
   }

   public final void setActionCommand(String actionCommand) {
      this.actionCommand = actionCommand;
   }

   @Override
   protected final void processMouseEvent(MouseEvent event) {
      int id;
      if((id = event.getID()) == 504) {
         this.hovered = true;
         this.repaint();
      } else if(id == 505) {
         this.hovered = false;
         this.repaint();
      } else if(id == 501) {
         this.pressed = true;
         this.repaint();
      } else {
         if(id == 502) {
            // pressed is cleared on any release, even outside the bounds, so dragging off the
            // button drops the pressed look without firing.
            this.pressed = false;
            this.repaint();
            // Only fire when the button is released inside its bounds
            if(this.contains(event.getX(), event.getY()) && this.listener != null) {
               this.listener.actionPerformed(new ActionEvent(this, 1001, this.actionCommand));
            }
         }

      }
   }

   @Override
   public final void paintTo(RenderCanvas canvas) {
      // With width 80, height 20 and text width 30, the text sits at x 25 and y 4.
      int textX = this.getWidth() / 2 - this.textWidth / 2;
      int textY = this.getHeight() / 2 - 6;
      if(!this.pressed && !this.selected) {
         // Hover alone shades from textY - 2 and lifts the text one pixel. Pressed or selected
         // shades from textY - 1 and leaves the text at textY, so a press looks like it pushes the
         // text down one pixel.
         if(this.hovered) {
            canvas.shadeRect(0, textY - 2, this.getWidth(), 14, -16744566);
            canvas.drawString(this.text, textX, textY - 1, this.textColor);
            return;
         }
      } else {
         canvas.shadeRect(0, textY - 1, this.getWidth(), 14, -16744566);
      }

      canvas.drawString(this.text, textX, textY, this.textColor);
   }

   public static final TextButton create(String label, String command, ActionListener actionListener, int x, int y, int width, int height) {
      TextButton button;
      (button = new TextButton()).setText(label);
      String commandCopy = command;
      TextButton target = button;
      button.actionCommand = commandCopy;
      target.addActionListener(actionListener);
      button.setBounds(x, y, width, height);
      return button;
   }
}
