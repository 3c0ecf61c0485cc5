/*
 * Builds and immediately shows an AppCompat alert dialog from string resource IDs, sending every
 * button click to one AlertDialogButtonListener. The full extension adds only the buttons whose
 * label ID is non-null. Each button calls onButtonClick with three flags, of which exactly one is
 * true, so the listener can tell positive, negative and neutral apart. The shorter overloads
 * forward to it with the missing labels as null and the dialog cancelable.
 */
@file:JvmName("AlertDialogUtils")

package com.belvovio.ddna.controller.extensions

import android.app.Activity
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import com.belvovio.ddna.view.TaskActivity.AlertDialogButtonListener

/**
 * Returns the dialog already shown, so a caller can dismiss it later. A null label means that
 * button is never added, so with all three labels null and isCancelable false the user has no way
 * to close the dialog.
 */
fun Activity.showAlertDialog(@StringRes title: Int, @StringRes message: Int, @StringRes positiveButtonLabel: Int? = null, @StringRes negativeButtonLabel: Int? = null, @StringRes neutralButtonLabel: Int? = null, isCancelable: Boolean = true, listener: AlertDialogButtonListener): AlertDialog =
    AlertDialog.Builder(this).setTitle(title).setCancelable(isCancelable).setMessage(message)
        .apply {
            positiveButtonLabel?.let {
            // Flags are ordered positive, negative, neutral; the button index is ignored and the
            // DialogInterface is passed straight to the listener.
            setPositiveButton(positiveButtonLabel) { dialogInterface, _ ->
                listener.onButtonClick(dialogInterface, true, false, false)
            }}
            negativeButtonLabel?.let {
            setNegativeButton(negativeButtonLabel) { dialogInterface, _ ->
                listener.onButtonClick(dialogInterface, false, true, false)
            }}
            neutralButtonLabel?.let {
            setNeutralButton(neutralButtonLabel) { dialogInterface, _ ->
                listener.onButtonClick(dialogInterface, false, false, true)
            }}
        }.show()

/**
 * Shows a cancelable dialog with no buttons.
 */
fun Activity.showAlertDialog(@StringRes title: Int, @StringRes message: Int, listener: AlertDialogButtonListener) =
    showAlertDialog(title, message, null, null, null, isCancelable = true, listener = listener)

fun Activity.showAlertDialog(@StringRes title: Int, @StringRes message: Int, @StringRes positiveButtonLabel: Int?, listener: AlertDialogButtonListener) =
    showAlertDialog(title, message, positiveButtonLabel, null, null, isCancelable = true, listener = listener)

fun Activity.showAlertDialog(@StringRes title: Int, @StringRes message: Int, @StringRes positiveButtonLabel: Int?, @StringRes negativeButtonLabel: Int?, listener: AlertDialogButtonListener) =
    showAlertDialog(title, message, positiveButtonLabel, negativeButtonLabel, null, isCancelable = true, listener = listener)


fun Activity.showAlertDialog(@StringRes title: Int, @StringRes message: Int, @StringRes positiveButtonLabel: Int?, @StringRes negativeButtonLabel: Int?, @StringRes neutralButtonLabel: Int?, listener: AlertDialogButtonListener) =
    showAlertDialog(title, message, positiveButtonLabel, negativeButtonLabel, neutralButtonLabel, isCancelable = true, listener = listener)
