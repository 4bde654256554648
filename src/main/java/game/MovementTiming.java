/*
 * Adjusts client step timing: clientStepDuration pads server step durations, and
 * motionStateForPlanningAt reads a motion's timing through reflectively cached fields and reports
 * state 0 once per step start when that step is about to end.
 */
package game;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class MovementTiming {
	public static final String MARKER = "ANYING_FAST_MOVEMENT_INTERPOLATION_V1";

	public static final int MIN_STEP_TIME = 100;
	public static final int ZERO_PADDING_THROUGH = 200;
	public static final int FULL_PADDING_AT = 300;
	public static final int NETWORK_PADDING = 80;
	public static final int MIN_PREQUEUE_LEAD = 50;
	public static final int MAX_PREQUEUE_LEAD = 100;

	private static final Map PREQUEUED = Collections.synchronizedMap(new WeakHashMap());
	private static final Map FIELD_CACHE = Collections.synchronizedMap(new WeakHashMap());

	private MovementTiming() {
	}

	/**
	 * Durations up to 200 pass through, raised to at least 100; above that, padding grows linearly
	 * to the 80 cap at 300, so 250 gives 250 + 40 = 290 and 400 gives 480.
	 */
	public static int clientStepDuration(int serverDuration) {
		int base = Math.max(serverDuration, MIN_STEP_TIME);
		int range = Math.max(0, base - ZERO_PADDING_THROUGH);
		int padding = Math.min(NETWORK_PADDING, range * NETWORK_PADDING / (FULL_PADDING_AT - ZERO_PADDING_THROUGH));
		return base + padding;
	}

	/**
	 * A third of the duration, clamped to 50..100: 240 gives 80, 90 gives 50, 600 gives 100.
	 */
	public static int prequeueLead(int duration) {
		return Math.min(MAX_PREQUEUE_LEAD, Math.max(MIN_PREQUEUE_LEAD, Math.max(0, duration) / 3));
	}

	public static int motionStateForPlanning(Object motion, int state) {
		return motionStateForPlanningAt(motion, state, System.currentTimeMillis());
	}

	/*
	 * 当前一步的剩余时间不超过提前量时，对同一起始时间只返回一次状态 0，
	 * 以便提前规划下一步；其余情况返回实际状态。
	 */
	public static int motionStateForPlanningAt(Object motion, int state, long now) {
		try {
			Object timing = field(motion, "anim").get(motion);
			int actual = field(timing, "cost").getInt(timing);
			if (state != 6 || actual != 1)
				return actual;

			int duration = field(timing, "flags").getInt(timing);
			long start = field(timing, "hash").getLong(timing);
			// Example: start 1000, duration 240, now 1180 leaves 60, within the lead of 80, so the
			// first call returns 0 and later calls for start 1000 return the actual state.
			long remaining = start + duration - now;
			if (duration <= 0 || remaining <= 0 || remaining > prequeueLead(duration))
				return actual;

			Long previous = (Long) PREQUEUED.get(motion);
			if (previous != null && previous.longValue() == start)
				return actual;

			PREQUEUED.put(motion, new Long(start));
			return 0;
		} catch (Throwable e) {
			e.printStackTrace();
			return 1;
		}
	}

	public static void resetPlanningForTest() {
		PREQUEUED.clear();
	}

	private static Field field(Object target, String name) throws Exception {
		Class type = target.getClass();
		Map typeFields;
		// Creating the per-class map under the outer lock keeps two threads from installing
		// separate maps for one class.
		synchronized (FIELD_CACHE) {
			typeFields = (Map) FIELD_CACHE.get(type);
			if (typeFields == null) {
				typeFields = Collections.synchronizedMap(new HashMap());
				FIELD_CACHE.put(type, typeFields);
			}
		}

		Field field = (Field) typeFields.get(name);
		if (field != null)
			return field;

		// Walks up the superclasses so inherited private fields are found too; each hit is made
		// accessible and cached by name.
		for (Class current = type; current != null; current = current.getSuperclass()) {
			try {
				field = current.getDeclaredField(name);
				field.setAccessible(true);
				typeFields.put(name, field);
				return field;
			} catch (NoSuchFieldException ignored) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
