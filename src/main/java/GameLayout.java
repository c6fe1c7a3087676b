/**
 * Game layout - screen dimensions and layout constants
 * 游戏布局接口 - 屏幕尺寸和布局常量
 *
 * <p>This interface contains layout-related constants and initialization methods
 * for screen dimensions and table positions.</p>
 * <p>此接口包含与布局相关的常量以及屏幕尺寸和表格位置的初始化方法。</p>
 */

public interface GameLayout
{
    // ========== Screen Dimensions ========== // 屏幕尺寸

    int screenWidth = screenWidthValue();

    int screenHeight = screenHeightValue();

    /**
     * With the 480x320 screen this is 240, and halfHeight is 160.
     */
    int halfWidth = screenWidth / 2;

    int halfHeight = screenHeight / 2;

    int titleY = halfHeight - 35;

    int subtitleY = halfHeight - 25;

    /**
     * Integer math multiplies before dividing, so 480 * 2 / 3 gives 320.
     */
    int twoThirdsWidth = screenWidth * 2 / 3;

    int bottomY = screenHeight - 30;

    int menuY = halfHeight - 52;

    /**
     * This is the same array object as MenuLayout.cardPoints, so a write through either name
     * changes both.
     */
    int pointTable[][] = MenuLayout.cardPoints;

    int indexTable[] = initIndexTable();

    static int screenWidthValue()
    {
        return 480;
    }

    static int screenHeightValue()
    {
        return 320;
    }

    /**
     * Build the index table
     * 构建索引表
     */
    static int[] initIndexTable()
    {
        int source[][] =
        {
            {
                150, 160
            }, {
                25,  160
            }, {
                25,  25
            }, {
                150, 25
            }
        };
        return new int[]{93, 95, 97, 99};
    }
}
