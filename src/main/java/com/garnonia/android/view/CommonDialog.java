/*
 * Wraps an AlertDialog behind a small fluent builder. CommonDialogBuilder forwards each setter to
 * an AlertDialog.Builder and returns itself for chaining, and create() wraps the result. show,
 * dismiss and isShowing pass straight through to the wrapped dialog.
 */
package com.garnonia.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * A plain message/confirm dialog backed by an AlertDialog, built through CommonDialogBuilder.
 */
public class CommonDialog {
    private final AlertDialog dialog;

    /**
     * The constructor is private, so instances come only from CommonDialogBuilder.create().
     */
    private CommonDialog(AlertDialog dialog) {
        this.dialog = dialog;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public static class CommonDialogBuilder {
        private final AlertDialog.Builder builder;

        public CommonDialogBuilder(Context context) {
            builder = new AlertDialog.Builder(context);
        }

        public CommonDialogBuilder setMessage(String message) {
            builder.setMessage(message);
            return this;
        }

        /**
         * Titles and button texts are string resource ids, while setMessage takes plain text.
         */
        public CommonDialogBuilder setTitle(int titleId) {
            builder.setTitle(titleId);
            return this;
        }

        public CommonDialogBuilder setView(View view) {
            builder.setView(view);
            return this;
        }

        public CommonDialogBuilder setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setNegativeButton(textId, listener);
            return this;
        }

        public CommonDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
            builder.setPositiveButton(textId, listener);
            return this;
        }

        public CommonDialogBuilder setOnDismissListener(DialogInterface.OnDismissListener listener) {
            builder.setOnDismissListener(listener);
            return this;
        }

        /**
         * Each call builds a new AlertDialog from the builder's current settings, so one builder
         * can produce several dialogs.
         */
        public CommonDialog create() {
            return new CommonDialog(builder.create());
        }

        /**
         * Does the same as create().
         */
        public CommonDialog build() {
            return create();
        }
    }
}
