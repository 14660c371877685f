/*
 * Builds AlertDialogs through one private builder. It adds the title and message only when their
 * ids are non-zero, always adds a positive button, and adds a negative button only for a non-zero
 * text id. Each Runnable is wrapped in a listener that skips it when null. The three public
 * methods differ in whether the dialog is cancelable, which listener its closing triggers, and
 * whether it is shown before it is returned.
 */
package com.huawei.camera2.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.bumptech.glide.R;

/**
 * Builds the app's message dialogs. A button text of 0 gives the standard text ("OK" for the
 * positive button, "Cancel" for the negative one); each Runnable may be null.
 */
public class DialogUtil {
    private DialogUtil() {
    }

    /**
     * Shows a cancelable dialog with OK and Cancel. The back key or a touch outside runs
     * cancelRunnable instead of a button's Runnable.
     */
    public static AlertDialog initDialog(Context context, int messageId, int titleId, Runnable positiveRunnable,
            Runnable negativeRunnable, Runnable cancelRunnable, DialogInterface.OnKeyListener keyListener) {
        AlertDialog dialog = build(context, titleId, messageId, R.string.dialog_ok, android.R.string.cancel,
                positiveRunnable, negativeRunnable);
        dialog.setCancelable(true);
        dialog.setOnCancelListener(toCancelListener(cancelRunnable));
        // The key listener sees keys before the dialog handles them, so a listener that returns
        // true for back also stops the cancel.
        dialog.setOnKeyListener(keyListener);
        dialog.show();
        return dialog;
    }

    /**
     * Shows a dialog that only its buttons close. The negative button appears when it has a text
     * or a Runnable.
     */
    public static AlertDialog initDialogNotCancelable(Context context, int positiveTextId, int messageId,
            int negativeTextId, Runnable positiveRunnable, Runnable negativeRunnable, Runnable dismissRunnable,
            DialogInterface.OnKeyListener keyListener) {
        // E.g. a text of 0 with a Runnable gives the standard Cancel text, while a text of 0 and a
        // null Runnable give 0, which makes build leave the negative button out.
        int negative = (negativeTextId != 0 || negativeRunnable != null)
                ? (negativeTextId != 0 ? negativeTextId : android.R.string.cancel) : 0;
        AlertDialog dialog = build(context, 0, messageId, positiveTextId != 0 ? positiveTextId : R.string.dialog_ok,
                negative, positiveRunnable, negativeRunnable);
        // With back and outside touches turned off, dismissRunnable runs only after a button
        // closes the dialog or the caller dismisses it.
        dialog.setCancelable(false);
        dialog.setOnDismissListener(toDismissListener(dismissRunnable));
        dialog.setOnKeyListener(keyListener);
        dialog.show();
        return dialog;
    }

    /**
     * Builds, but does not show, a not cancelable dialog with both buttons.
     */
    public static AlertDialog initializeDialog(Context context, int positiveTextId, int negativeTextId, int titleId,
            int messageId, Runnable positiveRunnable, Runnable negativeRunnable) {
        AlertDialog dialog = build(context, titleId, messageId,
                positiveTextId != 0 ? positiveTextId : R.string.dialog_ok,
                negativeTextId != 0 ? negativeTextId : android.R.string.cancel, positiveRunnable, negativeRunnable);
        // No dismiss listener is set and the dialog is not shown; the caller adds those and shows
        // it.
        dialog.setCancelable(false);
        return dialog;
    }

    private static AlertDialog build(Context context, int titleId, int messageId, int positiveTextId,
            int negativeTextId, final Runnable positiveRunnable, final Runnable negativeRunnable) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Zero means no title; initDialogNotCancelable always passes 0 here.
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (messageId != 0) {
            builder.setMessage(messageId);
        }
        // Added every time, so each dialog has a way to close; a null Runnable just closes it.
        builder.setPositiveButton(positiveTextId, toClickListener(positiveRunnable));
        // A text id of 0 leaves the negative button out entirely.
        if (negativeTextId != 0) {
            builder.setNegativeButton(negativeTextId, toClickListener(negativeRunnable));
        }
        return builder.create();
    }

    private static DialogInterface.OnClickListener toClickListener(final Runnable runnable) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }

    private static DialogInterface.OnCancelListener toCancelListener(final Runnable runnable) {
        return new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }

    private static DialogInterface.OnDismissListener toDismissListener(final Runnable runnable) {
        return new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (runnable != null) {
                    runnable.run();
                }
            }
        };
    }
}
