/**
 * Exposes constants width 432 and height 240, taken from static methods, plus their halves by
 * integer division, 216 and 120, set once when the interface initializes.
 */
interface LayoutSizes {
    static int computeWidth() {
        return 432;
    }

    static int computeHeight() {
        return 240;
    }

    int width = computeWidth();
    int height = computeHeight();
    int halfWidth = LayoutSizes.width / 2;
    int halfHeight = LayoutSizes.height / 2;
}
