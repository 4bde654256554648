/*
 * Builds the top bar: it paints the frame, adds the help, ranking and shop buttons, three link
 * buttons and a welcome text area, and sends every button and popup-menu command to
 * actionPerformed. The static block builds matching label and command arrays for the shop and
 * ranking popup menus, then passes them to external helpers that may replace them; a label and a
 * command at the same index belong together. actionPerformed first offers each command to
 * ClientQuickAccess. It then handles the fixed commands by opening panels or pages, showing
 * popups, or sending server packets with ids parsed from the command text. addButtons must run
 * before setWelcomeText, which reads the welcome widget.
 */
package app.ui.panel;

import app.control.GameController;
import app.ui.RenderCanvas;
import app.ui.SolidBackdrop;
import app.ui.TextLabel;
import app.ui.Widget;
import app.util.PacketBuffer;
import game.AutoHang;
import game.ClientQuickAccess;
import game.MonthlyCardPanel;
import game.ScoreRankClient;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class TopBarPanel extends Widget implements ActionListener {
	private static String[] shopLabels = {
		"打折热卖", "vip服务", "副本", "材料", "辅助", "礼品聊天", "超级装备", "时装"
	};
	private static String[] shopCommands;
	private static String[] rankLabels;
	private static String[] rankCommands;
	private static String[] topLabels;
	private static String[] topCommands;
	private GameController client;
	private Widget welcomeLabel;
	public static final String MONTHLY_ENTRY = "ANYING_MONTHLY_CARD_CLIENT_ENTRY_V1";
	public static final String ANYING_CLIENT_QUICK_ACCESS_V1 = "ANYING_CLIENT_QUICK_ACCESS_V1";

	static {
		// Shop commands run from shop:1 to shop:8, each one more than the label's index.
		shopCommands = new String[shopLabels.length];
		rankLabels = new String[8];
		rankCommands = new String[rankLabels.length];
		topLabels = ClientStrings.strings;
		topCommands = new String[topLabels.length];
		for (int i = 0; i < shopLabels.length; i++) {
			shopCommands[i] = new StringBuilder().append("shop:").append(i + 1).toString();
		}

		// the short rank menu skips the fourth ranking
		for (int i = 0; i < 3; i++) {
			rankLabels[i] = ClientStrings.strings[i];
			rankCommands[i] = new StringBuilder().append("top:").append(i + 1).toString();
		}

		// From index 3 on, both the label and the number skip one, so rankLabels[3] is strings[4]
		// with command top:5.
		for (int i = 3; i < rankLabels.length; i++) {
			rankLabels[i] = ClientStrings.strings[i + 1];
			rankCommands[i] = new StringBuilder().append("top:").append(i + 2).toString();
		}

		// The full list maps each string to top:N, where N is one more than the index.
		for (int i = 0; i < topLabels.length; i++) {
			topCommands[i] = new StringBuilder().append("top:").append(i + 1).toString();
		}

		// Labels go to the helper with false and commands with true, and the returned arrays
		// replace the originals, so the popup's label and command pairing depends on both calls
		// keeping the same order.
		rankLabels = ScoreRankClient.menu(rankLabels, false);
		rankCommands = ScoreRankClient.menu(rankCommands, true);
		topLabels = ScoreRankClient.menu(topLabels, false);
		topCommands = ScoreRankClient.menu(topCommands, true);
		shopLabels = ClientQuickAccess.shopLabels(shopLabels);
		shopCommands = ClientQuickAccess.shopCommands(shopCommands);
	}

	public TopBarPanel(GameController client) {
		this.client = client;
	}

	@Override
	public final void actionPerformed(ActionEvent e) {
		// A true result means the helper has handled the command, and nothing below runs.
		if (ClientQuickAccess.handle(this.client, e.getActionCommand())) {
			return;
		}

		// the "forum" button opens the monthly card panel
		if ("forum".equals(e.getActionCommand())) {
			MonthlyCardPanel.open(this.client);
			return;
		}
		if (e.getActionCommand().equals("help")) {
			AutoHang.openHelp(this.client);
			return;
		}

		String cmd;
		if ((cmd = e.getActionCommand()).equals("forum")) {
			if ((this.client.getApplet().getParameter("forum") != null) && (this.client.getApplet().getParameter("forum").length() > 0)) {
				this.client.getApplet().openUrl(this.client.getApplet().getParameter("forum"));
				return;
			}
			if (this.client.getApplet().getHost2().contains("gamesite")) {
				this.client.getApplet().openUrl("http://bbs2.gamesite.example/forumdisplay.php?fid=30");
				return;
			}
		} else if (cmd.equals("webhome")) {
			if ((this.client.getApplet().getParameter("webHome") != null) && (this.client.getApplet().getParameter("webHome").length() > 0)) {
				this.client.getApplet().openUrl(this.client.getApplet().getParameter("webhome"));
				return;
			}
			// Without a configured parameter, the built-in page opens only when the host contains
			// the given substring; otherwise the click does nothing.
			if (this.client.getApplet().getHost2().contains("gamesite")) {
				this.client.getApplet().openUrl("http://a.gamesite.example/newsite/az/html/other/xszd.html");
				return;
			}
		} else if (cmd.equals("service")) {
			if ((this.client.getApplet().getParameter("service") != null) && (this.client.getApplet().getParameter("service").length() > 0)) {
				this.client.getApplet().openUrl(this.client.getApplet().getParameter("service"));
				return;
			}
			if (this.client.getApplet().getHost2().contains("gamesite")) {
				this.client.getApplet().openUrl("http://cs.gamesite.example/logined/typeproblem.do?page=prblemtype");
				return;
			}
		} else {
			int id;
			PacketBuffer pkt;
			if (cmd.equals("shops")) {
				showPopupMenu(shopLabels, shopCommands, this, 100, 33);
				return;
			}
			if (cmd.equals("auctionHouses")) {
				this.client.getServer().sendPacket(2572, null);
				return;
			}
			if (cmd.startsWith("auctionHouse:")) {
				// auctionHouse:N sends N as an int in packet 2573; text after the colon that is
				// not a number throws NumberFormatException.
				id = Integer.valueOf(cmd.split(":")[1]).intValue();
				PacketBuffer pkt2 = new PacketBuffer(32);
				pkt2.writeInt(id);
				this.client.getServer().sendPacket(2573, pkt2);
				return;
			}
			// A purchase goes ahead only while the player's shop field is set; the shop panel is
			// hidden, then packet 2561 carries the number, so shop:3 sends 3.
			if ((cmd.startsWith("shop:")) && (this.client.getPlayer().shop != null)) {
				id = Integer.parseInt(cmd.substring(5));
				this.client.getContext().getShopPanel().setVisible(false);
				PacketBuffer pkt2 = new PacketBuffer(4);
				pkt2.writeInt(id);
				this.client.getServer().sendPacket(2561, pkt2);
				return;
			}

			boolean ranksname;
			if (cmd.equals("rank")) {
				// Players above level 1 get the full ranking menu; level 1 or lower get the
				// shorter list.
				ranksname = this.client.getPlayer().level > 1;
				if (ranksname) {
					showPopupMenu(topLabels, topCommands, this, 16, 33);
					return;
				}
				showPopupMenu(rankLabels, rankCommands, this, 16, 33);
				return;
			}
			if (cmd.startsWith("top:")) {
				// The number after the colon is written as one byte in packet 2563, so top:5 sends
				// 5.
				id = Integer.parseInt(cmd.substring(cmd.indexOf(':') + 1));
				pkt = new PacketBuffer(1);
				pkt.writeByte(id);
				this.client.getServer().sendPacket(2563, pkt);
				return;
			}
			// sell, like any command not matched above, returns without doing anything.
			if (cmd.equals("sell")) {
				return;
			}

			return;
		}
	}

	public final void setWelcomeText(String text) {
		// The icon is expected to be the TextLabel set in addButtons; a null text leaves the
		// current text in place.
		TextLabel label = (TextLabel) this.welcomeLabel.getIcon();
		if ((label == null) || (text == null)) {
			return;
		}
		label.setText(text);

		this.welcomeLabel.repaint();
	}

	public final void addButtons() {
		add(ActionButton.create(1, "帮助", "help", this, 695, 9, 56, 24));
		add(ActionButton.create(1, "排行榜", "rank", this, 16, 9, 76, 24));
		add(ActionButton.create(1, "元宝商店", "shops", this, 100, 9, 76, 24));

		String[] l = {
			"月卡", "主页", "客服"
		};
		String[] c = {
			"forum", "webhome", "service"
		};
		for (int i = 0; i < c.length; i++) {
			// Link buttons sit 70 pixels apart starting at x 765, so the third starts at x 905.
			add(ActionButton.create(1, l[i], c[i], this, 765 + i * 70, 9, 56, 24));
		}
		this.welcomeLabel = new Widget();
		this.welcomeLabel.setBounds(184, 10, 496, 20);
		this.welcomeLabel.setBackdrop(new SolidBackdrop(-16777216));
		this.welcomeLabel.setAlignment(24);
		this.welcomeLabel.setIcon(new TextLabel("welcome", -1));
		add(this.welcomeLabel);
	}

	@Override
	public final void paintTo(RenderCanvas c) {
		// The frame is drawn from the atlas in three bands: a 5-pixel top strip, a 2-pixel row
		// drawn at every y from 5 to height minus 9, and an 8-pixel bottom strip. An inner shaded
		// rectangle follows, and the children are painted last so they appear on top.
		c.drawSpriteRegion(GameContext.uiAtlas, 0, 0, 22, 12, getWidth(), 5);
		for (int i = 5; i < getHeight() - 8; i++) {
			c.drawSpriteRegion(GameContext.uiAtlas, 0, i, 22, 21, getWidth(), 2);
		}
		c.drawSpriteRegion(GameContext.uiAtlas, 0, getHeight() - 8, 22, 31, getWidth(), 8);
		c.shadeRect(3, 4, getWidth() - 5, getHeight() - 7, -15460330);
		super.paintTo(c);
	}
}
