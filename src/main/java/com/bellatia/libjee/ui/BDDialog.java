/*
 * Static helpers that build and show framework AlertDialogs (one or two buttons, a custom view, a
 * text input or a single-choice list), a progress dialog, and share and mail choosers. Every alert
 * variant ends in show, which records the new dialog in sAlertDialog, and destroyAlertDialog later
 * closes whatever that field holds. showProgressDialog and hideProgressDialog work the same way on
 * sProgressDialog. Click and cancel handlers forward to the caller's listener and do nothing when
 * it is null. The three showCustomDialog overloads pass their defaults down to the ten-argument
 * one, which does the work.
 */
package com.bellatia.libjee.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The last alert dialog shown is kept for destroyAlertDialog, and the last progress dialog for
 * hideProgressDialog. Button texts that are null leave that button out. Framework dialogs are
 * used so a framework dialog theme can be passed to showCustomDialog.
 */
public class BDDialog {
    private static final String TAG = "BDDialog";

    /**
     * Only the most recent alert dialog is referenced; a dialog shown earlier is no longer tracked
     * here once a newer one replaces it, so destroyAlertDialog cannot reach it.
     */
    private static AlertDialog sAlertDialog;
    /**
     * At most one progress dialog is tracked, because showProgressDialog hides the previous one
     * before it stores the new one.
     */
    private static ProgressDialog sProgressDialog;

    /**
     * Only the button reports; showOneButtonConfirmDialog sets no cancel listener, so a back press
     * or outside touch on a cancelable dialog gives no callback.
     */
    public interface OnOneConfirmListener {
        void onClickButton();
    }

    public interface OnTwoConfirmListener {
        void onClickPositiveButton();
        void onClickNegativeButton();
        /**
         * Called for back press or outside touch on a cancelable dialog; a button click dismisses
         * rather than cancels, so it reports through its own method and not here.
         */
        void onCancel();
    }

    public interface OnCustomListener {
        /**
         * view is the same instance passed to showCustomDialog, so the listener can read what the
         * user entered into it.
         */
        void onClickPositiveButton(View view);
        void onClickNegativeButton();
        void onCancel();
    }

    public interface OnInputListener {
        void onInput(String input);
        void onCancel();
    }

    public interface OnListSingleChoiceListener {
        /**
         * which is an index into the items array given to showListSingleChoiceDialog.
         */
        void onListSingleChoice(int which);
        void onCancel();
    }

    private static AlertDialog show(AlertDialog.Builder builder) {
        // builder.show() creates and shows the dialog in one step; the field is replaced without
        // dismissing any dialog it held before.
        sAlertDialog = builder.show();
        // The dialog is returned so a caller such as showCustomDialog can adjust the same instance
        // after it is shown.
        return sAlertDialog;
    }

    public static void destroyAlertDialog() {
        // Dismisses only a dialog that is still showing; the field is cleared in every case, so
        // repeated calls do nothing.
        if (sAlertDialog != null && sAlertDialog.isShowing()) {
            sAlertDialog.dismiss();
        }
        sAlertDialog = null;
    }

    public static void showOneButtonConfirmDialog(Context context, String title, String message, String button,
                                                  boolean cancelable, final OnOneConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(button, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClickButton();
                    }
                });
        show(builder);
    }

    public static void showTwoButtonConfirmDialog(Context context, String title, String message,
                                                  String positive, String negative, boolean cancelable,
                                                  final OnTwoConfirmListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setPositiveButton(positive, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClickPositiveButton();
                    }
                })
                .setNegativeButton(negative, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClickNegativeButton();
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
        show(builder);
    }

    public static void showCustomDialog(Context context, String title, View view, String positive, String negative,
                                        boolean cancelable, OnCustomListener listener) {
        // No theme, touch outside cancels exactly when cancelable is true, and the dialog keeps
        // its normal width.
        showCustomDialog(context, null, title, view, positive, negative, cancelable, listener);
    }

    /**
     * themeResId null keeps the context's dialog theme.
     */
    public static void showCustomDialog(Context context, Integer themeResId, String title, View view,
                                        String positive, String negative, boolean cancelable,
                                        OnCustomListener listener) {
        // cancelable is passed twice, so an outside touch cancels exactly when the back key does;
        // fullWidth is false.
        showCustomDialog(context, themeResId, title, view, positive, negative, cancelable, cancelable, false, listener);
    }

    /**
     * canceledOnTouchOutside false keeps the dialog open on a touch outside it (back still cancels
     * when cancelable); fullWidth stretches the dialog to the screen width.
     */
    public static void showCustomDialog(Context context, Integer themeResId, String title, final View view,
                                        String positive, String negative, boolean cancelable,
                                        boolean canceledOnTouchOutside, boolean fullWidth,
                                        final OnCustomListener listener) {
        // Builder(context, themeResId) takes an int, so a null themeResId must go to the
        // one-argument constructor; unboxing null would throw NullPointerException.
        AlertDialog.Builder builder = themeResId == null
                ? new AlertDialog.Builder(context) : new AlertDialog.Builder(context, themeResId);
        builder.setTitle(title)
                .setView(view)
                .setCancelable(cancelable)
                .setPositiveButton(positive, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClickPositiveButton(view);
                    }
                })
                .setNegativeButton(negative, (dialog, which) -> {
                    if (listener != null) {
                        listener.onClickNegativeButton();
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
        // The builder has no setter for touch-outside cancelling or window size, so both are
        // applied to the shown dialog instance.
        AlertDialog alertDialog = show(builder);
        alertDialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        if (fullWidth) {
            // Width fills the screen while the height still follows the content.
            alertDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * One-line text input holding at most maxLength characters; text is the initial value and hint
     * is shown while it is empty. The negative button and cancelling both report onCancel.
     */
    public static void showInputDialog(Context context, String title, String message, String text, String hint,
                                       int maxLength, String positive, String negative, boolean cancelable,
                                       final OnInputListener listener) {
        final EditText editText = new EditText(context);
        editText.setSingleLine(true);
        // The length filter also applies to the setText call that follows, so an initial text
        // longer than maxLength is cut: with maxLength 5, "abcdefg" shows as "abcde".
        editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
        editText.setText(text);
        editText.setHint(hint);

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setView(editText)
                .setCancelable(cancelable)
                .setPositiveButton(positive, (dialog, which) -> {
                    if (listener != null) {
                        // Reads the field at the moment of the click; the result can be an empty
                        // string.
                        listener.onInput(editText.getText().toString());
                    }
                })
                .setNegativeButton(negative, (dialog, which) -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
        show(builder);
    }

    /**
     * checkedItem null marks no item. Choosing an item closes the dialog and reports its index.
     */
    public static void showListSingleChoiceDialog(Context context, String title, Integer checkedItem,
                                                  CharSequence[] items, boolean cancelable,
                                                  final OnListSingleChoiceListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(cancelable)
                .setSingleChoiceItems(items, checkedItem == null ? -1 : checkedItem, (dialog, which) -> {
                    // Dismissed before the listener runs. A dismiss is not a cancel, so choosing
                    // an item gives onListSingleChoice only. With no buttons set, cancelling is
                    // the only other way out of the dialog.
                    dialog.dismiss();
                    if (listener != null) {
                        listener.onListSingleChoice(which);
                    }
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) {
                        listener.onCancel();
                    }
                });
        show(builder);
    }

    /**
     * Replaces a progress dialog that is still showing.
     */
    public static void showProgressDialog(Context context, String title, String message, boolean indeterminate,
                                          boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Hiding first keeps the earlier progress dialog from staying on screen with nothing left
        // to close it.
        hideProgressDialog();
        // ProgressDialog.show creates and shows the dialog at once; cancelListener may be null.
        sProgressDialog = ProgressDialog.show(context, title, message, indeterminate, cancelable, cancelListener);
    }

    public static void hideProgressDialog() {
        if (sProgressDialog != null && sProgressDialog.isShowing()) {
            sProgressDialog.dismiss();
        }
        sProgressDialog = null;
    }

    /**
     * Opens the share chooser (titled title) for a plain text.
     */
    public static void shareTextVia(Context context, String title, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        // The chooser asks for the target app on every call, with title as its heading.
        context.startActivity(Intent.createChooser(intent, title));
    }

    public static void sendEmailVia(Context context, String title, String email, String subject, String body) {
        sendEmailVia(context, title, email, subject, body, null);
    }

    /**
     * Opens the chooser (titled title) for a mail draft to email; attachment (may be null) is a
     * content Uri the mail app is allowed to read.
     */
    public static void sendEmailVia(Context context, String title, String email, String subject, String body,
                                    Uri attachment) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // This type limits the chooser to apps that handle mail messages.
        intent.setType("message/rfc822");
        // EXTRA_EMAIL expects a String array, here with one recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        if (attachment != null) {
            intent.putExtra(Intent.EXTRA_STREAM, attachment);
            // The read grant lets the chosen mail app open the content Uri passed in EXTRA_STREAM.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        context.startActivity(Intent.createChooser(intent, title));
    }
}
