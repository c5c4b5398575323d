// Stand-in for the purchase (billing) flow, which is not rebuilt: it reaches no store, so every
// launch tells the callback that the purchase is not available and closes, unpaid. It never
// calls onSuccess.
package com.teltavel.facefilter;

import android.app.Activity;
import android.content.Context;

public class BackgroundTask {

    public interface Callback {
        void onSuccess();

        Activity getActivity();

        void onClosed();

        void onMessage(String message);
    }

    private Callback callback;

    public BackgroundTask(Context context, Callback callback) {
        this.callback = callback;
    }

    public void launch() {
        if (callback == null) {
            return;
        }
        callback.onMessage("Purchases are not available: this build has no billing service");
        callback.onClosed();
    }

    /** Ends the task: a released task no longer reports to its callback. */
    public void release() {
        callback = null;
    }
}
