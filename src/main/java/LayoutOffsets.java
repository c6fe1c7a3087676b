/**
 * Exposes UiMetrics step, margin, shift and label values as interface constants under layout
 * names.
 */
interface LayoutOffsets {

    int stepOffsetX = UiMetrics.stepX;
    int stepOffsetY = UiMetrics.stepY;
    int driftX = UiMetrics.marginX;
    int driftY = UiMetrics.marginY;
    int accelX = UiMetrics.shiftX;
    int accelY = UiMetrics.shiftY;
    int labelOffsetX = UiMetrics.labelX;
    int labelOffsetY = UiMetrics.labelY;
}
