/*
 * Guards GStreamer setup with a process-wide flag.
 */
package raltalio.player;

import android.content.Context;
import android.util.Log;

import org.freedesktop.gstreamer.GStreamer;

public class PlayerHelper {
    private static boolean initialized = false;

    /**
     * Initialises GStreamer once for the whole process.
     */
    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        // synchronized keeps two threads from both running init; a failure leaves the flag false,
        // so the next call tries again.
        try {
            GStreamer.init(context);
            initialized = true;
        } catch (Exception e) {
            Log.e("PlayerHelper", "GStreamer init failed", e);
        }
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
