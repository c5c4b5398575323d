/*
 * Stand-in for GStreamer's native library gstreamer_android (not shipped here). The app only
 * loads it; it exports nothing that the Java code calls.
 */
