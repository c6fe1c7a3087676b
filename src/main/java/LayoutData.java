/**
 * Layout constants derived from screen metrics: a sidebar offset of 88 - 79 = 9, a seven-row box
 * table, a vertical centre, and a margin equal to UiMetrics.screenMargin.
 */
interface LayoutData {

    int sidebarOffset = ScreenSize.halfWidth - 79;
    int[][] frameBoxes = initFrameBoxes();
    int verticalCenter = initVerticalCenter();
    int leftMargin = UiMetrics.screenMargin;

    static int[][] initFrameBoxes() {

        // Seven rows of seven ints; the last value in each row equals its own index.
        int[][] boxes = new int[][]{{356, 78, 84, 80, 398, 118, 0}, {458, 105, 94, 88, 492, 157, 1}, {478, 212, 90, 80, 520, 250, 2}, {408, 315, 106, 85, 456, 348, 3}, {300, 300, 96, 86, 342, 347, 4}, {234, 210, 84, 84, 276, 253, 5}, {260, 118, 88, 74, 305, 156, 6}};
        int[][] anchors = new int[][]{{597, 434}, {48, 406}, {220, 76}, {746, 84}};

        return boxes;
    }

    static int initVerticalCenter() {

        int[][] anchors = new int[][]{{626, 431}, {123, 370}, {190, 139}, {657, 150}};

        // 110 + 55 = 165, three quarters of the screen height.
        return ScreenSize.halfHeight + (ScreenSize.halfHeight >> 1);
    }

}
