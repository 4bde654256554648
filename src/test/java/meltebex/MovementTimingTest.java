/*
 * Pins MovementTiming's padded step durations, its prequeue lead and its rule of one prequeue per
 * movement segment. It then requires two public marker fields on SceneController to exist.
 * Planning state is reset before the segment checks so that no earlier call can have marked the
 * segment as already prequeued.
 */
package meltebex;

import game.MovementTiming;

public final class MovementTimingTest {
    private MovementTimingTest() {}

    public static void main(String[] args) throws Exception {
        // Expected durations: inputs up to 200 ms get no padding above a floor of 100, 250 gets 40
        // ms more, and both 300 and 600 get 80 ms more.
        require(MovementTiming.clientStepDuration(0) == 100,
                "below floor clamps to 100");
        require(MovementTiming.clientStepDuration(100) == 100,
                "100 ms floor has no padding");
        require(MovementTiming.clientStepDuration(150) == 150,
                "150 ms input remains unchanged");
        require(MovementTiming.clientStepDuration(200) == 200,
                "old speed floor remains gapless");
        require(MovementTiming.clientStepDuration(250) == 290,
                "network padding tapers at 250");
        require(MovementTiming.clientStepDuration(300) == 380,
                "300 ms movement bridges measured jitter");
        require(MovementTiming.clientStepDuration(600) == 680,
                "normal movement keeps bounded jitter padding");
        // The lead grows from 50 ms for a 100 ms step to 100 ms at 300 and stays at 100 for 680.
        require(MovementTiming.prequeueLead(100) == 50
                        && MovementTiming.prequeueLead(300) == 100
                        && MovementTiming.prequeueLead(680) == 100,
                "prequeue lead scales from fifty to one hundred milliseconds");
        FakeRenderer renderer = new FakeRenderer();
        MovementTiming.resetPlanningForTest();
        // A result of 0 means the next step is prequeued, and 1 means it is not. With hash 1000
        // the window opens between 1040 and 1051, and a second call in that window for the same
        // segment gets 1 again.
        require(MovementTiming.motionStateForPlanningAt(renderer, 6, 1040L) == 1,
                "no prequeue before final 50 ms");
        require(MovementTiming.motionStateForPlanningAt(renderer, 6, 1051L) == 0,
                "one next step prequeued in final 50 ms");
        require(MovementTiming.motionStateForPlanningAt(renderer, 6, 1052L) == 1,
                "same segment cannot prequeue twice");
        // A new hash counts as a new segment; moved forward by 100, it prequeues again at 1151.
        renderer.anim.hash = 1100L;
        require(MovementTiming.motionStateForPlanningAt(renderer, 6, 1151L) == 0,
                "next segment receives its own prequeue");
        // Mode 1 gets 1 even inside the window that mode 6 just used.
        require(MovementTiming.motionStateForPlanningAt(renderer, 1, 1151L) == 1,
                "combat/follow modes never use click-path prequeue");
        require(Class.forName("app.control.SceneController")
                        .getField("ANYING_FAST_MOVEMENT_INTERPOLATION_V1") != null,
                "movement controller patch marker");
        require(Class.forName("app.control.SceneController")
                        .getField("ANYING_CONTINUOUS_MOVE_PREQUEUE_V2") != null,
                "movement prequeue patch marker");
        System.out.println("movement timing test passed");
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static final class FakeMotion {
        public int cost = 1;
        public int flags = 100;
        public long hash = 1000L;
    }

    public static final class FakeRenderer {
        public final FakeMotion anim = new FakeMotion();
    }
}
