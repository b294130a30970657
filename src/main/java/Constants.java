/**
 * Map animation timing, in frames: the hit digits and the heal sprite start after effectDelay, and
 * an item use or a skill's aftermath ends effectFrames after that.
 */
public final class Constants {
    public static int effectDelay = 8;
    public static int effectFrames = 40;
}
