/*
 * Builds an untitled dialog from the become_privacy_saver layout. The dialog cannot be cancelled
 * and has a transparent window background. Its two buttons each dismiss the dialog and then call
 * the matching Listener method. The dialog is created in the constructor, so show, dismiss and
 * isShowing can be called in any order afterwards. The preference file name and its keys are
 * package-visible, so other classes read and write the same store.
 */
package com.teltavel.facefilter;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class PrivacyDialog {
        private static final String KEY_SHOWN_TIME = "for";
        static final String PREFS_NAME = "throw";
        static final String KEY_COUNTER = "and";
        static final String KEY_SECOND = "else";
        static final String KEY_ACCEPTED = "byte";
        private static final int MAX_TRIES = 10;
        private static final int RETRY_LIMIT = 3;
        private static final int INTERVAL_MS = 3 * 24 * 60 * 60 * 1000;
        private Dialog dialog   = null;
        private PrivacyDialog.Listener listener;
        public interface Listener {

              void onAccept();
              void onDecline();
        }


        public PrivacyDialog(Context context, PrivacyDialog.Listener listener){
            dialog = new Dialog(context, R.style.CustomDialog);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.become_privacy_saver);
            // The back key and outside touches cannot close it; only the two buttons or dismiss()
            // do.
            dialog.setCancelable(false);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // Copying the current attributes first keeps every other window setting. Only height
            // and width are replaced, with 385 and 340 passed through MainActivityImage.dpToPx.
            layoutParams.copyFrom(dialog.getWindow().getAttributes());
            layoutParams.height = (int)MainActivityImage.dpToPx(context, 385);
            layoutParams.width = (int)MainActivityImage.dpToPx(context, 340);
            dialog.getWindow().setAttributes(layoutParams);
            this.listener = listener;
            dialog.findViewById(R.id.bound_become_privacy_saver).setClipToOutline(true);
            // The lambdas read this.listener when a button is clicked, not when they are built. A
            // later setListener call therefore takes effect for both buttons.
            dialog.findViewById(R.id.no_dialog_privacy_saver).setOnClickListener(v -> onNoClicked(this.listener, v));
            dialog.findViewById(R.id.become_privacy_saver_btn_dialog).setOnClickListener(v -> onAcceptClicked(this.listener, v));
        }

        static SharedPreferences getPrefs(Context context) {
            return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        }

        private void onNoClicked(PrivacyDialog.Listener listener, View v) {
            // The dialog is dismissed before the callback, so the listener always runs with the
            // dialog already closed.
            dialog.dismiss();
            if (listener != null) {
                listener.onDecline();
            }
        }

        private void onAcceptClicked(PrivacyDialog.Listener listener, View v) {
            dialog.dismiss();
            if (listener != null) {
                listener.onAccept();
            }
        }

        private void resetCounter(Context context){
            // apply() writes to disk asynchronously, but the in-memory value becomes 0 at once. A
            // read through the same preferences right after sees it.
            getPrefs(context).edit().putInt(KEY_COUNTER, 0).apply();
        }

        public void dismiss() {
            if (dialog  != null) {
                dialog.dismiss();
            }
        }

        public Dialog getDialog() {
            return dialog;
        }

        public boolean isShowing() {
            return dialog != null && dialog.isShowing();
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        public void show() {
            dialog.show();
        }
    }
