/**
 * Layout constants for a fixed 480 by 320 screen; every derived value below follows from those two
 * numbers.
 */
public interface ScreenLayout {
    public static final int screenWidth  = initScreenWidth();
    public static final int screenHeight = initScreenHeight();

    public static final int halfWidth  = screenWidth / 2;
    public static final int halfHeight = screenHeight / 2;
    /**
     * With the 320 height, halfHeight is 160, so menuTopY is 125 and menuBottomY is 135.
     */
    public static final int menuTopY   = halfHeight - 35;
    public static final int menuBottomY = halfHeight - 25;
    public static final int twoThirdsWidth = screenWidth * 2 / 3;
    public static final int footerY = screenHeight - 30;
    /**
     * 240 minus 52 gives 188.
     */
    public static final int halfWidthOffset = halfWidth - 52;

    /**
     * Shares the array object held by CardLayout, so writing to an element through either name
     * changes both.
     */
    public static final int[][] cardSlotPositions = CardLayout.cardSlotPositions;

    public static final int[] cardCodes = initCardCodes();

    static int initScreenWidth() { return 480; }
    static int initScreenHeight() { return 320; }

    static int[] initCardCodes() {
        int[][] positions = {{150, 160}, {25, 160}, {25, 25}, {150, 25}};
        // Only the returned codes are kept; the local positions array is never read.
        return new int[]{0x5D, 0x5F, 0x61, 0x63};
    }
}
