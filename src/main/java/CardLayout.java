interface CardLayout {
    /**
     * 240 plus 20 gives 260.
     */
    public static final int cardLeftX = (ScreenLayout.screenWidth >> 1) + 20;
    /**
     * These read the live display size at class initialization, unlike the fixed screenWidth
     * above.
     */
    public static final int rightMargin    = Viewport.getScreenWidth() - 5;
    public static final int bottomMargin  = Viewport.getScreenHeight() - 3;
    public static final int centerX      = Viewport.getScreenWidth() >> 1;
    public static final int rightEdgeX   = Viewport.getScreenWidth() - 16;
    public static final int cardStartY    = ScreenLayout.screenWidth >> 1;
    public static final int cardRowY      = cardStartY;
    public static final int cardCenterX   = ScreenLayout.screenWidth >> 1;
    public static final int cardAltX      = cardCenterX;
    public static final int cardBaseX     = cardCenterX;
    public static final int cardThirdX    = cardCenterX;
    public static final int bottomBarY    = ScreenLayout.screenHeight - 6;
    public static final int fullWidth     = ScreenLayout.screenWidth;
    /**
     * fullWidth is 480, so innerWidth is 478.
     */
    public static final int innerWidth    = fullWidth - 2;

    /**
     * Same array that ScreenLayout.cardSlotPositions refers to. Each row is the x, y point a seat
     * moves to when the hands are dealt: bottom, left, top and right seat, beside its hand.
     */
    public static final int[][] cardSlotPositions = {{386, 253}, {56, 239}, {123, 47}, {434, 40}};

    /**
     * Each row holds four values per slot, in the same order as the four rows of
     * cardSlotPositions.
     */
    public static final int[][] cardFaceSheet = {{15, 99, 89, 62}, {0, 39, 28, 73}, {28, 0, 72, 31}, {97, 39, 28, 73}};

    public static final int[][] cardBackSheet = {{25, 46, 76, 113}, {0, 39, 93, 81}, {28, 0, 61, 105}, {32, 39, 94, 81}};

    public static final int spriteTableOffset = initSpriteTableOffset();

    public static final int topBarY = ScreenLayout.screenHeight - 50;
    public static final int footerBarY = ScreenLayout.screenHeight - 10;

    public static final int handWidth    = ScreenLayout.screenWidth * 2 / 3;
    public static final int[] cardWidths  = {2, 2, 25, 93};
    public static final int textX      = ScreenLayout.screenWidth - 15;
    public static final int textRightX = ScreenLayout.screenWidth - 20;

    static int initSpriteTableOffset() {
        (new int[1][])[0] = new int[]{7, 60, 30, 40};
        (new int[1][])[0] = new int[]{25, 65, 100, 165};
        // The arrays built above are thrown away; only 480 minus 5, giving 475, is stored.
        return ScreenLayout.screenWidth - 5;
    }
}
