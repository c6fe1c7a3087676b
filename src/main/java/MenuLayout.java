/**
 * Menu layout - UI element positioning for game screens
 * 菜单布局接口 - 游戏屏幕的UI元素定位
 *
 * <p>This interface contains layout constants for screen elements and card positioning.</p>
 * <p>此接口包含屏幕元素和卡片定位的布局常量。</p>
 */

interface MenuLayout
{
    // ========== Layout Constants ========== // 布局常量

    int leftColumnX = (GameLayout.screenWidth >> 1) + 97;
    int rightColumnX = GameLayout.screenWidth - 25;
    /**
     * Reads the width from Viewport during interface initialization instead of
     * GameLayout.screenWidth, so the two agree only if Viewport reports the same width.
     */
    int centerOffsetA = (Viewport.getScreenWidth() >> 1) - 95 - 25;
    int centerOffsetB = (Viewport.getScreenWidth() >> 1) - 95 - 20;
    int columnStartX = GameLayout.screenWidth / 2 + 65;
    int columnStartY = GameLayout.screenWidth / 2 + 65;
    /**
     * 480 >> 1 is 240, and the three slot offsets below copy this value.
     */
    int quarterWidth = GameLayout.screenWidth >> 1;
    int slotOffsetA = quarterWidth;
    int slotOffsetB = quarterWidth;
    int slotOffsetC = quarterWidth;
    /**
     * 240 - 120 gives 120.
     */
    int gapWidth = GameLayout.screenWidth / 2 - 120;
    int footerOffset = GameLayout.screenHeight - 99;
    int fullWidth = GameLayout.screenWidth;
    int fieldWidth = fullWidth - 2;
    int buttonOffset = GameLayout.screenWidth / 2 - 26;
    int bottomMargin = GameLayout.screenHeight - 15;

    /** Points: [index][x, y] 坐标点：[编号][x, y] */
    int cardPoints[][] =
    {
        {386, 253}, {56, 239}, {123, 47}, {434, 40}
    };

    /** Bounds: [index][x, y, width, height] 边界：[编号][x, y, 宽度, 高度] */
    int cardBounds[][] =
    {
        // One row per seat (bottom, left, top, right): the strip of its hand. The hand clip moves
        // y down by 23 and widens by 50, so the strips reach the screen edges once moved.
        {65, 226, 300, 94}, {0, -23, 40, 323}, {65, -23, 300, 77}, {390, -23, 40, 323}
    };

    /**
     * One row per seat: the way a card travels from the middle of the table to the seat's hand.
     */
    int cardBoundsAlt[][] =
    {
        {131, 93, 210, 227}, {0, 77, 353, 163}, {131, 0, 203, 209}, {129, 77, 351, 163}
    };

    /**
     * The two-option prompt; moved 30 right it covers both option panels (x 95 to 385, y 180 to
     * 225).
     */
    int cardBoundsExtra[][] =
    {
        {65, 180, 290, 45}
    };

    int lowerY = GameLayout.screenHeight - 50;
    int lowerMargin = GameLayout.screenHeight - 20;
    /**
     * 480 * 2 / 3 + 10 gives 330.
     */
    int thirdWidthOffset = GameLayout.screenWidth * 2 / 3 + 10;
    int paletteValues[] =
    {
        38, 9, 47, 155
    };
    /**
     * Set from initPaletteValues, which gives 460 on the 480-wide screen.
     */
    int initPalette = initPaletteValues();
    int rightEdgeA = GameLayout.screenWidth - 10;
    int rightEdgeB = GameLayout.screenWidth - 10;
    int rightEdgeC = GameLayout.screenWidth - 20;

    /**
     * Centres of the two option panels of the in-game prompt (95 wide, y 183 to 213): the first
     * option (texts 209, 211) on the left, the second (texts 208, 212) on the right.
     */
    int firstOptionX = GameLayout.halfWidth - 80;
    int secondOptionX = GameLayout.halfWidth + 80;
    /**
     * Page arrows of the achievement list: their tips are this far in from each edge, inside the
     * 50-wide page buttons centred 68 either side of the middle (Game's paletteM and paletteN).
     */
    int arrowInset = GameLayout.halfWidth - 75;
    /**
     * Page arrows: help's arrow regions (Game's leftButtonRegion and paletteJ, 22 high) start 20
     * below it, so they lie on the arrows help draws at halfHeight (160); the shop draws its
     * page arrows at this height too.
     */
    int arrowY = 129;
    /**
     * A 16-wide arrow area as far in from the right edge as the left one (x 15) is from the left.
     */
    int rightArrowX = GameLayout.screenWidth - 31;
    /**
     * The shop's two buttons in the left column, under the item icon at x 68.
     */
    int centerButtonX = 68;
    /**
     * dialogRect starts 30 left of this and is 362 wide, so it is centred: x 59 to 421.
     */
    int dialogX = GameLayout.halfWidth - 151;
    /**
     * The shop's page dots: centred on the middle column of slots, below the second row.
     */
    int pageDotsX = 296;
    int pageDotsY = GameLayout.screenHeight - 8;
    /**
     * Six tier markers 20 apart, centred (x 190 to 290), near the bottom of the tier screen.
     */
    int buttonX = GameLayout.halfWidth - 50;
    int buttonY = GameLayout.screenHeight - 20;
    /**
     * Five level slots 75 apart, centred: x 90 to 390.
     */
    int leftMenuX = GameLayout.halfWidth - 150;
    /**
     * Text under the level title: the middle of the strip (y 178 to 200) that the level screen
     * repaints for it.
     */
    int menuBottomY = 189;
    /**
     * Width and height of the text of the about screen.
     */
    int textWidth = GameLayout.screenWidth - 48;
    int textHeight = GameLayout.screenHeight - 80;
    /**
     * The title of the pairs board is measured this much narrower than the screen.
     */
    int textMargin = 22;
    /**
     * Round markers of the pairs board, in the middle of the margin left of the grid (x 117).
     */
    int sideColumnX = 54;

    /**
     * Always returns GameLayout.screenWidth - 20.
     */
    static int initPaletteValues()
    {
        int paletteValues[][] = {
            {
                25, 65, 100, 165
            }
        };

                return GameLayout.screenWidth - 20;
    }
}
