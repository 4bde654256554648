/*
 * Runs as a plain main program that throws AssertionError at the first failed check. It decodes a
 * hand-built STATUS payload, builds a panel by reflection, and checks layout, button enabling,
 * text widths and the rejection of a trailing byte.
 */
package game;

import app.util.PacketBuffer;
import app.ui.TextLabel;

import java.awt.Component;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

public final class MonthlyCardPanelTest
{
	private static void ok(boolean value,
		String label)
	{
		if (!value)
		{
			throw new AssertionError(label);
		}
	}

	public static void main(String[] args)
		throws Exception
	{
		PacketBuffer b = new PacketBuffer();
		b.writeString("领取成功");
		b.writeInt(2);

		// Card 1 is claimable (state 1) with five rewards, and card 2 is already claimed (state 2)
		// with eight, the largest count read accepts. Every amount is j + 1, so none fails the
		// amount check.
		for (int i = 1; i <= 2; i++)
		{
			b.writeInt(i);
			b.writeString(i == 1
				? "普通月卡" : "豪华月卡");
			b.writeInt(i == 1 ? 1 : 2);
			b.writeInt(30);
			b.writeInt(1);
			b.writeInt(i == 1 ? 20000 : 50000);
			b.writeInt(i == 1 ? 5 : 8);

			for (int j = 0; j <
				(i == 1 ? 5 : 8); j++)
			{
				b.writeString("奖励道具");
				b.writeInt(j + 1);
			}
		}

		// The payload is copied to exactly length() bytes, since read rejects any bytes it does
		// not consume.
		MonthlyCardPanel.Data data = MonthlyCardPanel.read(
			new PacketBuffer(Arrays.copyOf(
				b.data(), b.length())));
		ok(data.cards[0].state == 1
				&& data.cards[1].state == 2
				&& data.cards[1].amounts.length == 8,
			"server status drives buttons and rewards");

		Constructor c = MonthlyCardPanel.class
			.getDeclaredConstructor(Object.class);
		c.setAccessible(true);
		// A bare Object root is enough because the constructor never looks the root up. The three
		// children are the close button and the two claim buttons.
		MonthlyCardPanel panel =
			(MonthlyCardPanel) c.newInstance(
				new Object());
		ok(panel.getBounds()
			.equals(new java.awt.Rectangle(
				240, 55, 460, 420))
			&& panel.getComponentCount() == 3,
			"compact native panel with close and exactly two claim actions");
		for (Component child : panel.getComponents())
		{
			java.awt.Rectangle bounds =
				child.getBounds();
			ok(bounds.x >= 0 && bounds.y >= 0
				&& bounds.x + bounds.width <= 460
				&& bounds.y + bounds.height <= 420,
				"all controls inside panel");
		}

		Field dataField = MonthlyCardPanel.class
			.getDeclaredField("data");
		dataField.setAccessible(true);
		// Data is set directly and update invoked, which skips show and its need for a real
		// context.
		dataField.set(panel, data);
		Method update = MonthlyCardPanel.class
			.getDeclaredMethod("update");
		update.setAccessible(true);
		update.invoke(panel);
		Field buttonField = MonthlyCardPanel.class
			.getDeclaredField("buttons");
		buttonField.setAccessible(true);
		Component[] buttons =
			(Component[]) buttonField.get(panel);
		ok(buttons[0].isEnabled()
				&& !buttons[1].isEnabled(),
			"claimed card disabled, other card independent");
		for (int i = 0; i < 2; i++)
		{
			java.awt.Rectangle bounds =
				buttons[i].getBounds();
			// Centers match when 2x + width equals 2 * cardX + 210: for card 1, 2 * 270 + 142 =
			// 682 = 2 * 236 + 210.
			ok(bounds.x * 2 + bounds.width
					== 2 * (14 + i * 222)
						+ 210,
				"claim buttons centered beneath their cards");
		}
		for (String sample : new String[] {
			"暗影裂缝的尊贵邀请函  × 5",
			"有效领取日剩余 30 天",
			"每日元宝  × 50000" })
		{
			// 190 is the 210-wide card less 10 pixels on each side, and paintTo starts this text
			// at x + 10.
			ok(TextLabel
				.measureText(sample) <= 190,
				"full reward/status text fits compact card: "
					+ sample);
		}
		ok(TextLabel
			.measureText("北京时间每日0点刷新 · 两种月卡可同时领取")
				<= 432,
			"refresh hint fits compact footer");

		data.cards[0].state = 0;
		update.invoke(panel);
		ok(!buttons[0].isEnabled(),
			"no credential disables claim");

		// A payload with a trailing byte must be rejected.
		byte[] exact = b.data();
		// The extra byte stays zero; only its presence matters, because read's final remaining
		// check fails.
		byte[] padded = new byte[b.length() + 1];
		System.arraycopy(exact, 0, padded, 0,
			b.length());
		boolean rejected = false;

		try
		{
			MonthlyCardPanel.read(
				new PacketBuffer(padded));
		}

		catch (IllegalArgumentException expected)
		{
			rejected = true;
		}

		ok(rejected, "trailing payload rejected");
		System.out.println(
			"MONTHLY_CARD_PANEL_TEST_PASS");
	}
}
