/*
 * Checks FirstLaunchMountAnimation frame counts and frame selection. Mount 11 uses eight frames in
 * both states and picks its frame from the millisecond clock, ignoring the frame passed in, while
 * mount 1 keeps counts of 4 and 6 and returns the frame passed in.
 */
package meltebex;

import game.FirstLaunchMountAnimation;

public final class FirstLaunchMountAnimationTest {
    private static void require(boolean ok, String message) {
        if (!ok) {
            throw new AssertionError(message);
        }
    }

    public static void main(String[] args) {
        require(FirstLaunchMountAnimation.frameCount(11, 0) == 8
                && FirstLaunchMountAnimation.frameCount(11, 1) == 8,
            "lotus idle and movement use eight frames");
        require(FirstLaunchMountAnimation.frameCount(1, 0) == 4
                && FirstLaunchMountAnimation.frameCount(1, 1) == 6,
            "existing mount frame counts stay unchanged");
        // The lotus cases fit eight 150 ms frames on a 1200 ms loop: 1050 / 150 = 7, and 1200 /
        // 150 = 8 wraps to 0. Passing 2 or 5 as the current frame does not change the result.
        require(FirstLaunchMountAnimation.frame(11, 0, 3, 0L) == 0
                && FirstLaunchMountAnimation.frame(11, 1, 2, 1_050L) == 7
                && FirstLaunchMountAnimation.frame(11, 1, 5, 1_200L) == 0,
            "lotus animation ignores movement frame and loops one idle clock");
        // Mount 1 returns the frame it is given, 5, whatever the clock is.
        require(FirstLaunchMountAnimation.frame(1, 1, 5, 1_050L) == 5,
            "existing mounts keep native frame");
        System.out.println("FIRST_LAUNCH_MOUNT_ANIMATION_TEST_PASS");
    }
}
