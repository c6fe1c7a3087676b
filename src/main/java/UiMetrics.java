/**
 * Screen-dependent pixel metrics, mostly scaled from a 240-wide, 320-high reference to 176 by 220.
 * The integer arithmetic multiplies before dividing and truncates toward zero.
 */
final class UiMetrics {

    /**
     * 172: four pixels in from the right edge.
     */
    public static final int screenMargin = ScreenSize.width - 4;
    public static final int fullWidth = ScreenSize.width * 240 / 240;
    /**
     * 176 * 300 / 240 = 220.
     */
    static final int wideWidth = ScreenSize.width * 300 / 240;
    static final int narrowWidth = ScreenSize.width * 100 / 240;
    static final int mediumWidth = ScreenSize.width * 120 / 240;
    static final int smallWidth = ScreenSize.width * 25 / 240;
    static final int panelWidth = ScreenSize.width * 70 / 240;
    static final int panelHeight = ScreenSize.height * 70 / 320;
    static final short offsetLeft = (short)(-20 * ScreenSize.width / 240);
    static final short offsetTop = (short)(30 * ScreenSize.height / 320);
    static final short offsetBottom = (short)(75 * ScreenSize.height / 320);
    /**
     * -60 * 176 / 240 = -44; minus 25 gives -69.
     */
    static final short offsetRight = (short)(-60 * ScreenSize.width / 240 - 25);
    static final short offsetY = (short)(30 * ScreenSize.height / 320);
    /**
     * Integer division truncates: 176 / 240 and 220 / 320 are both 0 at this size.
     */
    static final int unitX = ScreenSize.width / 240;
    static final int unitY = ScreenSize.height / 320;
    static final int spacingX = 35 * ScreenSize.width / 240;
    /**
     * -7700 / 320 truncates toward zero to -24.
     */
    static final int spacingY = -35 * ScreenSize.height / 320;
    /**
     * 75 * 176 / 240 = 55.
     */
    static final int stepX = 75 * ScreenSize.width / 240;
    static final int stepY = -90 * ScreenSize.height / 320;
    static final int marginX = -75 * ScreenSize.width / 240;
    static final int marginY = 45 * ScreenSize.height / 320;
    static final int shiftX = 70 * ScreenSize.width / 240;
    static final int shiftY = 45 * ScreenSize.height / 320;
    /**
     * -14960 / 240 truncates to -62; minus 15 gives -77.
     */
    static final int labelX = -85 * ScreenSize.width / 240 - 15;
    static final int labelY = -83 * ScreenSize.height / 320 - 15;
    static final int heightLarge = 175 * ScreenSize.height / 320;
    static final int heightMedium = 160 * ScreenSize.height / 320;
    static final int heightSmall = 50 * ScreenSize.height / 320;
    static final int iconX = 45 * ScreenSize.width / 240;
    static final int iconWidth = 117 * ScreenSize.width / 240;
    static final int iconY = 150 * ScreenSize.height / 320 + 2;
    static final int iconHeight = 40 * ScreenSize.height / 320;
    static final int gapY = 30 * ScreenSize.height / 320;
    /**
     * 20 * 220 / 320 = 13; plus 3 gives 16.
     */
    static final int gapX = 20 * ScreenSize.height / 320 + 3;
    /**
     * Mutable table of 34 rows of four ints; in each row the last two values are either both -1 or
     * both not.
     */
    static int[][] tileTable = new int[][]{{227, 0, -1, -1}, {227, 2, -1, -1}, {227, 1, -1, -1}, {227, 3, -1, -1}, {229, 0, -1, -1}, {229, 2, -1, -1}, {229, 1, -1, -1}, {229, 3, -1, -1}, {229, 0, -1, -1}, {229, 2, -1, -1}, {229, 1, -1, -1}, {229, 3, -1, -1}, {230, 0, -1, -1}, {230, 2, -1, -1}, {230, 1, -1, -1}, {230, 3, -1, -1}, {623, 0, -1, -1}, {623, 2, -1, -1}, {623, 1, -1, -1}, {623, 3, -1, -1}, {633, 0, -1, -1}, {633, 2, -1, -1}, {633, 1, -1, -1}, {633, 3, -1, -1}, {632, 0, 139, 0}, {632, 2, 140, 2}, {632, 1, 141, 1}, {632, 3, 142, 3}, {624, 0, 628, 0}, {624, 0, 625, 0}, {624, 2, 629, 2}, {624, 1, 630, 1}, {624, 0, 627, 0}, {306, 0, -1, -1}};
    /**
     * Shared zero-length array; with no elements, it has nothing to change.
     */
    public static final int[] emptyInts = new int[0];

    /**
     * 176 * 7 / 240 = 5.
     */
    final static int cursorWidth = ScreenSize.width * 7 / 240;

}
