/*
 * Chooses mount animation frames: look 11 steps through eight frames every 150 ms of the given
 * clock, while other looks keep their static frame and report 6 frames when baseFrames is 1,
 * otherwise 4.
 */
package game;

public final class FirstLaunchMountAnimation {
    public static final String MARKER = "ANYING_FIRST_LAUNCH_MOUNT_IDLE8_V1";
    private static final int LOOK = 11;
    private static final int FRAMES = 8;
    private static final int FRAME_TIME = 150;

    private FirstLaunchMountAnimation() {
    }

    public static int frame(int look, int direction, int staticFrame, long millis) {
        return look == LOOK ? (int) ((millis / FRAME_TIME) % FRAMES) : staticFrame;
    }

    public static int frameCount(int look, int baseFrames) {
        return look == LOOK ? FRAMES : baseFrames == 1 ? 6 : 4;
    }
}
