/*
 * Stand-in for the app's native video player (not shipped here). The photo editor only tells it
 * when its view is measured and releases it on exit; it keeps that state.
 */
package raltalio.player;

public class Player {
    private static boolean released = false;
    private static int measurePasses = 0;

    public static synchronized void release() {
        released = true;
    }

    public static synchronized void onViewMeasure() {
        measurePasses++;
    }
}
