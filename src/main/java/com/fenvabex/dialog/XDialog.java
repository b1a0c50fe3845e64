/*
 * Wraps AlertDialog.Builder so a caller can chain a title, a message and one positive button and
 * then show the dialog. Each setter forwards to the platform builder and returns this Builder, so
 * the calls can be chained in any order before show.
 */
package com.fenvabex.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A plain message dialog with one button.
 */
public class XDialog {
    public static class Builder {
        private final AlertDialog.Builder builder;

        public Builder(Activity activity) {
            builder = new AlertDialog.Builder(activity);
        }

        public Builder setTitle(String title) {
            builder.setTitle(title);
            return this;
        }

        public Builder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * textId is a string resource id, not the button text itself.
         */
        public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        /**
         * Builds and displays the dialog in one step and returns it, so the caller can dismiss it
         * later.
         */
        public AlertDialog show() {
            return builder.show();
        }
    }
}
