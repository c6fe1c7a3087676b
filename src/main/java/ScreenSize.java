/**
 * Fixed 176 by 220 screen size, with halves 88 and 110.
 */
interface ScreenSize {

    int width = initWidth();
    int height = initHeight();
    int halfWidth = width / 2;
    int halfHeight = height / 2;

    static int initWidth() {

        return 176;

    }

    static int initHeight() {

        return 220;

    }
}
