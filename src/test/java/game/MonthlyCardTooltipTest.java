/*
 * Drives a real item tooltip through setItem and checks the countdown row that MonthlyCardTooltip
 * adds. The checks cover the text before the voucher starts, the exact expiry instant, refreshing
 * each second without adding rows, the expired boundary, dropping the record after reset, and that
 * other item ids get no row.
 */
package game;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public final class MonthlyCardTooltipTest
{
	private static void ok(boolean value,
		String label)
	{
		if (!value)
		{
			throw new AssertionError(label);
		}
	}

	/**
	 * getDeclaredField searches only the object's own class, so the named field must be declared
	 * there.
	 */
	private static Field field(Object owner,
		String name) throws Exception
	{
		Field out = owner.getClass()
			.getDeclaredField(name);
		out.setAccessible(true);
		return out;
	}

	/**
	 * Joins the first lineCount entries, one per line, so checks see only rows the tooltip
	 * actually holds.
	 */
	private static String lines(Object owner)
		throws Exception
	{
		String[] values =
			(String[]) field(owner, "lines")
				.get(owner);
		int count =
			field(owner, "lineCount").getInt(owner);
		StringBuffer out = new StringBuffer();

		for (int i = 0; i < count; i++)
		{
			out.append(values[i]).append('\n');
		}

		return out.toString();
	}

	public static void main(String[] args)
		throws Exception
	{
		Class tooltipType = Class.forName(
			"app.ui.panel.ItemTooltip");
		Class item = Class.forName(
			"app.equipment.Item");
		Object panel = tooltipType.newInstance();
		Object metrics = Class
			.forName("app.model.Hero")
			.newInstance();
		field(panel, "hero")
			.set(panel, metrics);
		Method append = tooltipType.getMethod("setItem",
			item, boolean.class, boolean.class,
			int.class, int.class, boolean.class,
			boolean.class);

		Object voucher = Class
			.forName("app.equipment.Hero")
			.newInstance();
		voucher.getClass().getField("id")
			.setInt(voucher, 1333770002);
		voucher.getClass().getField("name")
			.set(voucher, "豪华月卡凭证");
		voucher.getClass().getField("description")
			.set(voucher, "凭证说明");
		Object[] call = new Object[] {
			voucher, Boolean.FALSE,
			Boolean.FALSE,
			new Integer(0),
			new Integer(0),
			Boolean.FALSE,
			Boolean.FALSE };
		append.invoke(panel, call);
		String text = lines(panel);
		// The not-started text comes only from days == 0, and the row must sit above the
		// description text.
		ok(text.contains("剩余时间：未开启")
			&& text.indexOf("剩余时间")
				< text.indexOf("凭证说明"),
			"native row before description; unused voucher not started");

		SimpleDateFormat format =
			new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(TimeZone
			.getTimeZone("GMT+08:00"));
		long start = format.parse(
			"2026-09-22 00:00:00").getTime();
		// days is start's UTC+8 day index, the same form expires takes, and expires must land
		// exactly 30 days after start.
		int days = (int) ((start + 28800000L)
			/ 86400000L);
		long expiry = format.parse(
			"2026-10-22 00:00:00").getTime();
		ok(MonthlyCardTooltip.expires(days)
				== expiry,
			"expiry exactly matches Beijing thirtieth-day boundary");
		voucher.getClass().getField("data")
			.setInt(voucher, days);
		append.invoke(panel, call);
		// One second after start, 30 days minus one second remain, shown as 29 days 23:59:59.
		// updateAt takes an explicit time, so the result is fixed.
		MonthlyCardTooltip.updateAt(panel,
			start + 1000);
		ok(lines(panel)
			.contains("29天23小时59分59秒"),
			"same native fashion duration formatter");
		int renderedLines =
			field(panel, "lineCount").getInt(panel);
		// A second refresh changes the text to 58 seconds while lineCount stays the same, so the
		// row was rewritten in place.
		MonthlyCardTooltip.updateAt(panel,
			start + 2000);
		ok(lines(panel)
				.contains("29天23小时59分58秒")
				&& field(panel, "lineCount")
					.getInt(panel)
					== renderedLines,
			"stationary hover counts down without appending duplicate rows");
		// One millisecond before expiry rounds up to one second; at expiry the remainder is 0,
		// which text reports as expired.
		MonthlyCardTooltip.updateAt(panel,
			expiry - 1);
		ok(lines(panel)
			.contains("0天0小时0分1秒"),
			"positive remainder never displays expired early");
		MonthlyCardTooltip.updateAt(panel,
			expiry);
		ok(lines(panel)
			.contains("月卡已过期"),
			"exact expiry");

		Method clear = tooltipType.getDeclaredMethod(
			"reset");
		clear.setAccessible(true);
		// After reset lineCount is 0, so updateAt finds its recorded row out of range, drops the
		// record and writes nothing.
		clear.invoke(panel);
		MonthlyCardTooltip.updateAt(panel,
			start);
		ok(field(panel, "lineCount")
			.getInt(panel) == 0,
			"skill or other tooltip reset clears stale monthly binding");

		// An id outside the two accepted values returns before any row is added.
		voucher.getClass().getField("id")
			.setInt(voucher, 1334002601);
		append.invoke(panel, call);
		ok(!lines(panel)
			.contains("剩余时间"),
			"ordinary special items unchanged");

		voucher.getClass().getField("id")
			.setInt(voucher, 1333770001);
		append.invoke(panel, call);
		// data still holds the earlier day index and append reads the real clock here, so either
		// the countdown or the expired text passes.
		ok(lines(panel)
				.contains("剩余时间")
				|| lines(panel)
					.contains("月卡已过期"),
			"both vouchers supported");
		System.out.println(
			"MONTHLY_CARD_TOOLTIP_TEST_PASS");
	}
}
