/*
 * Builds one row of a chat list as a widget whose icon is a wrapped TextBlock. The row starts with
 * a fixed width and zero height, and the add method that fills it then sets its height from the
 * block. Messages from other players get a NameLabel child ahead of the text. The local player's
 * own messages get no label and a fixed leading character instead.
 */
package app.ui.panel;

import app.control.GameController;
import app.ui.Paintable;
import app.ui.RenderCanvas;
import app.ui.TextBlock;
import app.ui.TextLabel;
import app.ui.Widget;

final class ChatRow extends Widget {

   private int rowHeight = 0;
   private NameLabel nameLabel;
   private NameLabel senderLabel;

   public ChatRow(int width) {
      this.setAlignment(24);
      this.setSize(width, 0);
   }

   public final void addText(String text, int color) {
      TextBlock block = new TextBlock(text, this.getWidth(), color, 0);
      this.setSize(this.getWidth(), block.getHeight());
      this.setIcon(block);
   }

   public final void addMessage(GameController controller, String sender, int senderColor, String message, int messageColor) {
      int offset = 0;
      if(!sender.equals(controller.getSession().localPlayerName)) {
         // The name label's width and the text offset are both the measured sender width plus 24.
         // A sender measuring 40 gives a 64-wide label at x 0 and passes 64 to the block.
         offset = TextLabel.measureText(sender) + 24;
         this.nameLabel = new NameLabel(controller, sender, senderColor);
         this.nameLabel.setBounds(0, 0, offset, 14);
         this.add(this.nameLabel);
      } else {
         message = new StringBuilder("你").append(message).toString();
      }

      TextBlock block = new TextBlock(message, this.getWidth(), messageColor, offset);
      // Message rows are 4 pixels taller than their block, while rows filled by addText are
      // exactly the block's height.
      this.setSize(this.getWidth(), block.getHeight() + 4);
      this.setIcon(block);
   }

   public final void addNamedMessage(GameController controller, String prefix, int prefixColor, String sender, int senderColor, String message, int messageColor) {
      Widget prefixWidget = new Widget();
      Paintable prefixLabel = new TextLabel(prefix, prefixColor);
      prefixWidget.setIcon(prefixLabel);
      prefixWidget.setBounds(0, 2, prefixLabel.getWidth(), 14);
      this.add(prefixWidget);
      int offset = 0;
      if(!sender.equals(controller.getSession().localPlayerName)) {
         this.senderLabel = new NameLabel(controller, sender, senderColor);
         offset = TextLabel.measureText(sender) + 24;
         this.senderLabel.setBounds(prefixLabel.getWidth(), 0, offset, 14);
         this.add(this.senderLabel);
      } else {
         message = new StringBuilder("你").append(message).toString();
      }

      // The offset adds the prefix width. With a prefix of 30 and a sender of 40, the sender label
      // sits at x 30 with width 64 and the block gets 94. For the local player the block gets just
      // 30.
      Paintable block = new TextBlock(message, this.getWidth(), messageColor, offset + prefixWidget.getWidth());
      this.setSize(this.getWidth(), block.getHeight() + 4);
      this.setIcon(block);
   }

   @Override
   public final void paintTo(RenderCanvas canvas) {
      super.paintTo(canvas);
   }
}
