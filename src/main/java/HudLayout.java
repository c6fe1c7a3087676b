/**
 * HUD layout - status display positioning for HUD and menu screens
 * HUD布局接口 - HUD和菜单屏幕的状态显示定位
 */

interface HudLayout
{
    // ========== HUD Layout Constants ========== // HUD布局常量

    int hudLeft = Viewport.getScreenWidth() - 20;
    int hudTopOffset = Viewport.getScreenHeight() - 60;
    int hudBottom = Viewport.getScreenHeight() - 20;
    /**
     * Works out to 60 for any screen height: (H - 20) - (H - 60) + 20.
     */
    int hudGap = hudBottom - hudTopOffset + 20;
    int hudHalfHeight = Viewport.getScreenHeight() >> 1;
}
