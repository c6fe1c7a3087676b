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
     * Reads the width from Screen during interface initialization instead of
     * GameLayout.screenWidth, so the two agree only if Screen reports the same width.
     */
    int centerOffsetA = (Screen.getScreenWidth() >> 1) - 95 - 25;
    int centerOffsetB = (Screen.getScreenWidth() >> 1) - 95 - 20;
    int columnStartX = GameLayout.screenWidth / 2 + 65;
    int columnStartY = GameLayout.screenWidth / 2 + 65;
    /**
     * 320 >> 1 is 160, and the three slot offsets below copy this value.
     */
    int quarterWidth = GameLayout.screenWidth >> 1;
    int slotOffsetA = quarterWidth;
    int slotOffsetB = quarterWidth;
    int slotOffsetC = quarterWidth;
    /**
     * 160 - 120 gives 40.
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
        {257, 190}, {37, 179}, {82, 35}, {289, 30}
    };

    /** Bounds: [index][x, y, width, height] 边界：[编号][x, y, 宽度, 高度] */
    int cardBounds[][] =
    {
        {50, 148, 175, 93}, {0, 58, 72, 109}, {72, 0, 181, 46}, {246, 58, 72, 109}
    };

    int cardBoundsAlt[][] =
    {
        {87, 70, 140, 170}, {0, 58, 235, 122}, {87, 0, 135, 157}, {86, 58, 237, 121}
    };

    int cardBoundsExtra[][] =
    {
        {90, 77, 45, 58}
    };

    int lowerY = GameLayout.screenHeight - 50;
    int lowerMargin = GameLayout.screenHeight - 20;
    /**
     * 320 * 2 / 3 + 10 gives 223.
     */
    int thirdWidthOffset = GameLayout.screenWidth * 2 / 3 + 10;
    int paletteValues[] =
    {
        38, 9, 47, 155
    };
    /**
     * Set from initPaletteValues, which gives 300 on the 320-wide screen.
     */
    int initPalette = initPaletteValues();
    int rightEdgeA = GameLayout.screenWidth - 10;
    int rightEdgeB = GameLayout.screenWidth - 10;
    int rightEdgeC = GameLayout.screenWidth - 20;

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
