/*
 * Each start builds and shows a new dialog. Dismiss closes only the latest one and does nothing if
 * none was started.
 */
package com.dralenor.mytodos.dialogs

import android.app.Activity
import android.app.AlertDialog
import android.widget.ProgressBar

/**
 * A progress dialog that the user cannot cancel, shown while a request runs.
 */
class LoadingProgressDialog(private val activity: Activity) {
    private var dialog: AlertDialog? = null

    fun startAlertDialog() {
        dialog = AlertDialog.Builder(activity).setView(ProgressBar(activity)).setCancelable(false).create()
        dialog!!.show()
    }

    fun dismissDialog() {
        dialog?.dismiss()
    }
}
