// Stand-in for the CoolToast library (not served here): shows the text as a plain toast; the
// background colour and icon are not drawn.
package com.life4.cooltoast

import android.app.Activity
import android.widget.Toast

class CoolToast private constructor(private val toast: Toast) {
    fun show() = toast.show()

    companion object {
        const val LENGTH_SHORT = Toast.LENGTH_SHORT

        @JvmStatic
        fun makeText(activity: Activity, text: String, backgroundColor: Int, icon: Int, duration: Int) =
            CoolToast(Toast.makeText(activity, text, duration))
    }
}
