/*
 * open only stores the MIDlet and URL in static fields; run later hands that URL to
 * platformRequest and ignores any exception thrown.
 */
import javax.microedition.midlet.MIDlet;

final class UrlLauncher implements Runnable {
    public static String url = null;
    public static MIDlet midlet = null;
    public static void open(MIDlet midlet, String url) {
        UrlLauncher.midlet = midlet;
        UrlLauncher.url = url;
    }

    public final void run() {
        if (url != null) {
            try {
                midlet.platformRequest(url);
            } catch (Exception e) {
            }
        }
    }
}
