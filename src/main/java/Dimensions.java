/**
 * Holds shared static width 432, height 240 and step 16; any code may reassign these fields.
 */
final class Dimensions {
    public static int width = 432;
    public static int height = 240;
    public static int step = 16;
}
