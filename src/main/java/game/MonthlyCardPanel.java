/*
 * Shows a movable two-card claim window for each root object and keeps it in step with the server.
 * open shows the window in a loading state and sends an empty OPEN packet. handle parses each
 * STATUS reply on the calling thread and queues show on the AWT event queue. A claim click sends
 * CLAIM with the card number and then waits for the next STATUS. The waiting flag, data and
 * message are shared by these paths and by paintTo, and update must run after any of them changes
 * so the buttons match.
 */
package game;

import app.ui.panel.GameContext;
import app.ui.panel.ActionButton;

import app.util.PacketBuffer;
import app.ui.BasePanel;
import app.ui.RenderCanvas;
import app.ui.TextLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.WeakHashMap;

public final class MonthlyCardPanel extends BasePanel implements ActionListener
{
	public static final String MARKER =
		"ANYING_MONTHLY_CARD_PANEL_V1";
	public static final int OPEN = 3571;
	public static final int CLAIM = 3572;
	public static final int STATUS = 3573;
	public static final int WIDTH = 460;
	public static final int HEIGHT = 420;
	static final int CARD_WIDTH = 210;
	static final int CARD_STEP = 222;

	/**
	 * Maps each root to a WeakReference to its panel, so the cache keeps neither the root nor the
	 * panel alive; every lookup must treat a cleared reference like a missing entry.
	 */
	private static final Map PANELS =
		new WeakHashMap();

	/**
	 * One card as decoded by read. paintTo words state 0 as no valid voucher in the bag, 1 as
	 * claimable and 2 as claimed today; names and amounts are parallel arrays of one to eight
	 * rewards.
	 */
	static final class Card
	{
		int type;
		String name;
		int state;
		int days;
		int unused;
		int yuan;
		String[] names;
		int[] amounts;
	}

	static final class Data
	{
		String message;
		Card[] cards;
	}

	private final Object root;
	private final ActionButton[] buttons =
		new ActionButton[2];
	private Data data;
	private boolean waiting;
	private String message = "正在读取月卡奖励……";
	public static final String ANYING_PLAYER_COPY_REVIEW_V1 =
		"ANYING_PLAYER_COPY_REVIEW_V1";

	private MonthlyCardPanel(Object root)
	{
		this.root = root;
		setMovable(true);
		setBounds(240, 55, WIDTH, HEIGHT);
		setVisible(false);

		// The close button's constructor is reached by reflection, and any failure aborts
		// construction rather than leaving a window with no close control.
		try
		{
			Class type = Class
				.forName("app.ui.panel.CloseButton");
			Constructor constructor =
				type.getDeclaredConstructor();
			constructor.setAccessible(true);
			Component close = (Component) constructor
				.newInstance();
			close.setBounds(437, 7, 15, 15);
			add(close);
		}

		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}

		// Button x is 48 + i * 222, so each 142-wide button is centered under its 210-wide card:
		// card 0 spans 14..224 with center 119, and 48 + 71 is also 119. Buttons start disabled
		// until update sees claimable data.
		for (int i = 0; i < 2; i++)
		{
			buttons[i] = GoldButtons.create(1, 
				"领取每日奖励",
				"claim" + (i + 1), this,
				48 + i * CARD_STEP, 386-38, 142, 24);
			add(buttons[i]);
			buttons[i].setEnabled(false);
		}
	}

	public static void open(Object root)
	{
		// The panel is shown in its loading state before the request goes out, so a failed send
		// has a panel whose message can be replaced.
		show(root, null);

		if (!PetClient.sendPacket(root, OPEN,
			new PacketBuffer()))
		{
			// The lookup finds nothing if show returned early because the root had no container
			// context, and the failure message is then dropped.
			WeakReference cached =
				(WeakReference) PANELS.get(root);
			MonthlyCardPanel panel = cached == null
				? null : (MonthlyCardPanel) cached.get();

			if (panel != null)
			{
				panel.message =
					"暂时无法打开月卡，请稍后再试。";
				panel.repaint();
			}
		}
	}

	public static boolean handle(Object root,
		int type, Object value)
	{
		// Returning false lets the caller offer other packet types elsewhere; a STATUS packet is
		// reported as handled even when parsing fails.
		if (type != STATUS)
		{
			return false;
		}

		try
		{
			// Only the display step is queued, so a bad payload is logged here and the panel keeps
			// its earlier state.
			final Data next =
				read((PacketBuffer) value);

			EventQueue.invokeLater(
				new Runnable()
			{
				public void run()
				{
					show(root, next);
				}
			});
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Decodes a STATUS payload in this order: the message string, a card count that must be 2,
	 * then for each card its type, name, state, days, unused, yuan and reward count, followed by
	 * that many name/amount pairs. An out-of-range value or any byte left over throws
	 * IllegalArgumentException, so callers never receive a partly filled Data.
	 */
	static Data read(PacketBuffer b)
	{
		Data out = new Data();
		out.message = b.readString();

		if (b.readInt() != 2)
		{
			throw new IllegalArgumentException(
				"月卡数量无效");
		}

		out.cards = new Card[2];

		for (int i = 0; i < 2; i++)
		{
			Card card = new Card();
			card.type = b.readInt();
			card.name = b.readString();
			card.state = b.readInt();
			card.days = b.readInt();
			card.unused = b.readInt();
			card.yuan = b.readInt();

			int count = b.readInt();

			// Cards must arrive in order, type 1 then type 2. days is capped at 30, unused must be
			// 0 or 1, and the cap of eight rewards keeps the reward rows inside the card box drawn
			// by paintTo.
			if (card.type != i + 1
				|| card.state < 0
				|| card.state > 2
				|| card.days < 0
				|| card.days > 30
				|| card.unused < 0
				|| card.unused > 1
				|| card.yuan < 0
				|| count < 1
				|| count > 8)
			{
				throw new IllegalArgumentException(
					"月卡资料无效");
			}

			card.names = new String[count];
			card.amounts = new int[count];

			for (int j = 0; j < count; j++)
			{
				card.names[j] = b.readString();
				card.amounts[j] = b.readInt();

				if (card.amounts[j] < 1)
				{
					throw new IllegalArgumentException(
						"月卡奖励无效");
				}
			}

			out.cards[i] = card;
		}

		if (b.remaining() != 0)
		{
			throw new IllegalArgumentException(
				"月卡消息多余数据");
		}

		return out;
	}

	private static void show(Object root, Data value)
	{
		try
		{
			Object parent = PetPanel
				.call(root, "getContext");

			if (!(parent instanceof Container))
			{
				return;
			}

			WeakReference cached =
				(WeakReference) PANELS
					.get(root);
			MonthlyCardPanel panel = cached == null
				? null : (MonthlyCardPanel) cached.get();

			// A cached panel is reused only while it is still attached to the current context
			// container; otherwise a new one is inserted at index 0 and replaces the cache entry.
			if (panel == null
				|| panel.getParent() != parent)
			{
				panel = new MonthlyCardPanel(root);
				((Container) parent)
					.add(panel, 0);
				PANELS.put(root,
					new WeakReference(panel));
			}

			// A null value means a request is pending: earlier data is kept for drawing, but
			// waiting disables both buttons until the next STATUS arrives.
			if (value == null)
			{
				panel.waiting = true;
				panel.message =
					"正在读取月卡奖励……";
			}

			else
			{
				panel.data = value;
				panel.waiting = false;
				panel.message =
					value.message;
			}

			panel.update();
			panel.setVisible(true);
			panel.bringToFront();
			panel.repaint();
		}

		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private void update()
	{
		for (int i = 0; i < 2; i++)
		{
			// A button is enabled only when no request is pending, data has arrived and that
			// card's state is 1.
			buttons[i].setEnabled(!waiting
				&& data != null
				&& data.cards[i].state == 1);
		}
	}

	public void actionPerformed(
		ActionEvent event)
	{
		if (waiting || data == null)
		{
			return;
		}

		// Unknown commands map to 0 and are ignored, and the card's state is checked again so that
		// only a claimable card sends a request.
		int type = "claim1"
			.equals(event.getActionCommand()) ? 1
			: "claim2".equals(
			event.getActionCommand()) ? 2 : 0;

		if (type == 0
			|| data.cards[type - 1]
				.state != 1)
		{
			return;
		}

		PacketBuffer request =
			new PacketBuffer();
		request.writeInt(type);
		// waiting takes the send result. On success the buttons stay disabled until the reply
		// arrives; on failure update re-enables them by card state and the message asks the user
		// to reopen the page.
		waiting = PetClient
			.sendPacket(root, CLAIM, request);
		message = waiting
			? "正在领取，请稍候……"
			: "领取请求未发送，请重新打开月卡页面。";
		update();
		repaint();
	}

	@Override
	public void paintTo(RenderCanvas canvas)
	{
		GameContext.drawWindow(canvas, "月卡", WIDTH, HEIGHT);

		for (int i = 0; i < 2; i++)
		{
			int x = 14 + i * CARD_STEP;
			PetPanel.nativeBox(canvas, x, 43,
				CARD_WIDTH, 289, 0x60000000);

			if (data != null)
			{
				Card card = data.cards[i];
				canvas.drawString(card.name, x + 10, 55,
					0xFFDCE070);
				String status;

				// Order matters: a claimed or voucherless card shows that state even when unused
				// is set, and only a claimable card reaches the unused and days branches.
				if (card.state == 2)
				{
					status = "今日已领取";
				}

				else if (card.state == 0)
				{
					status = "背包中无有效凭证";
				}

				else if (card.unused == 1)
				{
					status = "首次领取开启30天";
				}

				else
				{
					status = "有效领取日剩余 "
						+ card.days + " 天";
				}

				// Claimable cards are shown in green, all others in grey
				canvas.drawString(status, x + 10, 81,
					card.state == 1 ? 0xFF00FF00 : 0xFF8A8A8A);
				canvas.drawString("每日元宝  × " + card.yuan,
					x + 10, 112, 0xFFFFD461);

				// Rows step 22 pixels from y 139, so eight rewards end at 293, inside the box that
				// runs from 43 to 332.
				for (int j = 0; j < card.names.length;
					j++)
				{
					canvas.drawString(card.names[j] + "  × "
						+ card.amounts[j],
						x + 10, 139 + j * 22,
						0xFFFFFFFF);
				}
			}
		}

		String note =
			"北京时间每日0点刷新 · 两种月卡可同时领取";
		// The note is centered: x is (460 minus its measured width) / 2.
		canvas.drawString(note,
			(WIDTH - TextLabel
				.measureText(note)) / 2, 380,
			0xFF1FB8FF);
		canvas.drawString(message, 18, 401, 0xFFFFFFFF);

		super.paintTo(canvas);
	}
}
