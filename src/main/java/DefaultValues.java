/**
 * Mutable static defaults; render passes defaultDivisor as frame time.
 */
final class DefaultValues {

    public static int baseWidth = 176;
    public static int baseHeight = 220;
    public static int defaultStep = 3;
    public static int defaultDivisor = 25;
}
