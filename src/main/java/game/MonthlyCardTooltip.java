/*
 * Adds a live countdown row to item tooltips by reaching into the tooltip's private lines,
 * colours, lineCount and width through reflection. append records in STATES which row it added to
 * a tooltip, updateAt rewrites that same row with the current time, and clear drops the record.
 * prepare must succeed before any of the reflective handles is used.
 */
package game;

import app.ui.TextLabel;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Adds a remaining-time row to native tooltips
 * of the two monthly-card vouchers and keeps it
 * counting down while the tooltip is shown.
 */
public final class MonthlyCardTooltip
{
	public static final String MARKER =
		"ANYING_MONTHLY_CARD_TOOLTIP_V1";

	/**
	 * DAY is one day in milliseconds and OFFSET is eight hours, so day indices and expiry times
	 * line up with UTC+8 midnights.
	 */
	private static final long DAY =
		86400000L;
	private static final long OFFSET =
		28800000L;

	private static final Map STATES =
		new WeakHashMap();
	private static Class nativeType;
	private static Method append;
	private static Method format;
	private static Field texts;
	private static Field colors;
	private static Field count;
	private static Field width;

	private static final class State
	{
		Object item;
		int line;
	}

	private MonthlyCardTooltip()
	{
	}

	/**
	 * Resolves the handles once. nativeType is assigned last, so if any lookup throws, the next
	 * call starts over.
	 */
	private static void prepare()
		throws Exception
	{
		if (nativeType != null)
		{
			return;
		}

		Class type = Class.forName("app.ui.panel.ItemTooltip");
		append = type.getDeclaredMethod("addLine",
			String.class, int.class);
		append.setAccessible(true);
		format = type.getDeclaredMethod("formatSeconds",
			int.class);
		format.setAccessible(true);
		texts = type.getDeclaredField("lines");
		colors = type.getDeclaredField("colours");
		count = type.getDeclaredField("lineCount");
		width = type.getDeclaredField("width");
		texts.setAccessible(true);
		colors.setAccessible(true);
		count.setAccessible(true);
		width.setAccessible(true);
		nativeType = type;
	}

	/**
	 * days is a UTC+8 day index: days * DAY - OFFSET is that day's UTC+8 midnight in epoch
	 * milliseconds, and 30 more days give the expiry. For days = 1: 86,400,000 + 2,592,000,000 -
	 * 28,800,000 = 2,649,600,000. Zero or negative days give 0.
	 */
	public static long expires(int days)
	{
		return days <= 0 ? 0
			: (long) days * DAY + 30L * DAY
				- OFFSET;
	}

	public static String text(int days, long now)
		throws Exception
	{
		prepare();

		if (days == 0)
		{
			return "剩余时间：未开启（首次领取后计时）";
		}

		long remaining = expires(days) - now;

		// Negative days and any remainder that is not positive both show as expired.
		if (days < 0 || remaining <= 0)
		{
			return "月卡已过期";
		}

		// Seconds round up, so 1 ms left shows 1 second instead of an early zero, and 1,500 ms
		// gives (1,500 + 999) / 1000 = 2. The cap keeps the int cast from overflowing.
		int seconds = (int) Math.min(
			Integer.MAX_VALUE,
			(remaining + 999) / 1000);
		return "剩余时间："
			+ (String) format.invoke(null,
				new Integer(seconds));
	}

	public static void clear(Object owner)
	{
		STATES.remove(owner);
	}

	public static void append(Object owner,
		Object item)
	{
		try
		{
			int id = item.getClass()
				.getField("id").getInt(item);

			if (id != 1333770001
				&& id != 1333770002)
			{
				return;
			}

			prepare();
			State state = new State();
			state.item = item;
			// lineCount before addLine is the index the new row will occupy, and the record is
			// stored only after addLine succeeds.
			state.line = count.getInt(owner);
			int days = item.getClass()
				.getField("data").getInt(item);
			long now =
				System.currentTimeMillis();
			append.invoke(owner,
				text(days, now),
				new Integer(color(days, now)));
			STATES.put(owner, state);
		}

		catch (Exception e)
		{
			throw new IllegalStateException(
				"月卡剩余时间显示失败", e);
		}
	}

	private static int color(int days, long now)
	{
		// White while the voucher is not started or not yet expired, red otherwise; negative days
		// give expiry 0, so they show red.
		return days == 0
			|| expires(days) > now
			? 0xFFFFFFFF : 0xFFFF0000;
	}

	public static void update(Object owner)
	{
		updateAt(owner,
			System.currentTimeMillis());
	}

	static void updateAt(Object owner, long now)
	{
		State state = (State) STATES.get(owner);

		if (state == null)
		{
			return;
		}

		try
		{
			// If the tooltip now has no row at the recorded index, it was reset or rebuilt, so the
			// record is dropped instead of writing past its content.
			if (state.line >= count.getInt(owner))
			{
				clear(owner);
				return;
			}

			int days = state.item.getClass()
				.getField("data")
				.getInt(state.item);
			String value = text(days, now);
			String[] lines =
				(String[]) texts.get(owner);
			// The row is rewritten in place, so repeated refreshes never add rows.
			lines[state.line] = value;
			int[] palette =
				(int[]) colors.get(owner);
			palette[state.line] =
				color(days, now);

			// The width only grows, to the text width plus 18, so a longer countdown still fits
			// the box.
			int neededWidth =
				TextLabel
					.measureText(value) + 18;

			if (neededWidth > width
				.getInt(owner))
			{
				width.setInt(owner,
					neededWidth);
			}
		}

		catch (Exception e)
		{
			// The record is dropped before rethrowing, so a broken tooltip is not retried on every
			// refresh.
			clear(owner);
			throw new IllegalStateException(
				"月卡倒计时刷新失败", e);
		}
	}
}
