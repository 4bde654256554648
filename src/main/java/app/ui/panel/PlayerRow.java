/*
 * Builds one row of a player table from a PacketBuffer, turning six decoded values into white text
 * cells laid out left to right. Hovering shades the row. A right-button press records the row as
 * the table's selectedRow and opens one of two popup menus on the owner.
 */
package app.ui.panel;

import app.ui.RenderCanvas;
import app.ui.TextLabel;
import app.ui.Widget;
import app.util.AppletUtil;
import app.util.PacketBuffer;

import java.awt.event.MouseEvent;

final class PlayerRow extends Widget {

   int playerId;
   private boolean hovered;
   private PlayerTable owner;

   PlayerRow(PlayerTable owner, PacketBuffer buffer) {
      this.owner = owner;
      this.setSize(0, 20);
      this.enableEvents(16L);
      // These reads must stay in this exact order to match the packet layout: int id, name, text,
      // int, short, int, short.
      this.playerId = buffer.readInt();
      String name = buffer.readString();
      this.setName(name);
      String secondText = buffer.readString();
      // Only the text before the first space of the formatted int is kept.
      String formattedText = AppletUtil.split(AppletUtil.format(buffer.readInt()), " ")[0];
      String firstValue = String.valueOf(buffer.readShort());
      String secondId = String.valueOf(buffer.readInt());
      String secondValue = String.valueOf(buffer.readShort());
      String[] columns = new String[]{name, secondText, formattedText, firstValue, secondId, secondValue};
      int x = 0;

      for(int index = 0; index < columns.length; ++index) {
         Widget cell;
         (cell = new Widget()).setIcon(new TextLabel(columns[index], 16777215));
         cell.setAlignment(8);
         // Cell widths come from PlayerTable.columnWidths, which needs at least six entries. x
         // adds them up, so widths of 100 and 60 put the third cell at x 160.
         cell.setBounds(x, 4, PlayerTable.columnWidths[index], 12);
         this.add(cell);
         x += PlayerTable.columnWidths[index];
      }

   }

   @Override
   public final void paintTo(RenderCanvas canvas) {
      if(this.hovered) {
         canvas.shadeRect(0, 0, this.getWidth(), this.getHeight(), -12017997);
      }

      super.paintTo(canvas);
   }

   @Override
   protected final void processMouseEvent(MouseEvent event) {
      // 504 and 505 are MOUSE_ENTERED and MOUSE_EXITED, which turn the hover shading on and off.
      if(event.getID() == 504) {
         this.hovered = true;
         this.repaint();
      } else if(event.getID() == 505) {
         this.hovered = false;
         this.repaint();
      } else {
         // Right-button press opens the context menu
         if(event.getID() == 501 && event.getModifiers() == 4) {
            this.owner.selectedRow = this;
            // A session count above one picks the self menu lists; otherwise the regular lists
            // appear, in both cases at the press position.
            if(this.owner.controller.getSession().count > 1) {
               showPopupMenu(PlayerTable.selfMenuItems, PlayerTable.selfMenuLabels, this.owner, event.getX(), event.getY());
            } else {
               showPopupMenu(PlayerTable.menuItems, PlayerTable.menuLabels, this.owner, event.getX(), event.getY());
            }
         }

      }
   }
}
