/*
 * Stand-in for GStreamer's Android entry point (a media framework with native code that is not
 * shipped here). init only checks its context, as the real one does before loading plugins.
 */
package org.freedesktop.gstreamer;

import android.content.Context;

public final class GStreamer {
    public static void init(Context context) throws Exception {
        if (context == null) {
            throw new Exception("GStreamer needs a context");
        }
    }
}
