package com.dralenor.mytodos.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat
import android.text.format.DateUtils
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import com.dralenor.mytodos.R
import com.life4.cooltoast.CoolToast
import java.util.Date

/**
 * A class for common utility functions used across the application.
 */
class Utils(private var context: Context) {
    companion object {
        /**
         * Return the color given the corresponding attribute.
         */
        @ColorInt
         fun getColorFromAttr(context: Context,
                @AttrRes attrColor: Int,
                typedValue: TypedValue = TypedValue(),
                resolveRefs: Boolean = true
        ): Int {
                // The result of resolveAttribute is ignored, so an attribute missing from the
                // theme returns whatever data typedValue already held, 0 for a fresh one.
                context.theme.resolveAttribute(attrColor, typedValue, resolveRefs)
                return typedValue.data
        }

        /**
         * Shows a message using CoolToast with the given background color and icon.
         * Can be used to show errors, success, warning, etc.
         */
        fun customToast(activity: Activity, toastMessage: String,
                        toastBackgroundColor: Int, toastDrawable: Int) {

                CoolToast.makeText(activity,toastMessage, toastBackgroundColor,
                        toastDrawable,CoolToast.LENGTH_SHORT).show()
        }

        /**
         * Checks if a validated network connection is available.
         * Below API 23 no check is made and true is returned.
         */
        fun hasActiveNetworkConnection(context: Context): Boolean {
                val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // Stays true when the check below is skipped, so devices below API 23 always
                // report a connection.
                var isConnected = true
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        val networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)

                        // No active network gives null capabilities; a network that is connected
                        // but not yet validated by the system also counts as offline.
                        if (networkCapabilities == null || !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                                isConnected = false
                }
                return isConnected
        }

        /**
         * Checks if the specified date is today.
         */
        fun isToday(d: Date): Boolean {
                return DateUtils.isToday(d.time)
        }

        /**
         * Checks if the specified date is tomorrow.
         */
        fun isTomorrow(d: Date): Boolean {
                return DateUtils.isToday(d.time - DateUtils.DAY_IN_MILLIS)
        }

        /**
         * Checks if the time format setting is 24 hours or not.
         *
         * @param context the context that is used to check.
         * @return true if the 24-hour format is used.
         */
        fun is24hoursFormat(context: Context): Boolean {
                return DateFormat.is24HourFormat(context.applicationContext)
        }

        /**
         * Shares the given app details using the installed share apps.
         */
        fun shareApp(activity: Activity, appName: String) {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                // The shared link is this prefix followed by the running package name.
                var text = "https://play.google.com/store/apps/details?id="
                val appPackageName = activity.packageName // getPackageName() from Context or Activity object
                text += appPackageName

                // The promotional sentence goes only in the subject; the text body carries just
                // the link.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, ("So Many Tasks? It's easy to forget "
                        + "what tasks you are required to do. Note down your tasks & complete them with ease. Try "
                        + appName + ". DOWNLOAD NOW!"))
                sendIntent.putExtra(Intent.EXTRA_TEXT, text)
                // The chooser is shown every time, even when the user has set a default share
                // target.
                activity.startActivity(Intent.createChooser(sendIntent, activity.resources.getString(R.string.share_via)))
        }

        /**
         * Opens the PlayStore to rate the app.
         */
        fun rateApp(activity: Activity) {
                val appPackageName = activity.packageName
                // If no installed app handles market: links, the store's web page opens instead.
                try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (e: ActivityNotFoundException) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }

        }

        /**
         * Opens the app's page in the PlayStore.
         */
        fun moreApps(activity: Activity) {
                val appPackageName = activity.packageName
                // Uses the same details links as rateApp, so both open this app's own store page.
                try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                } catch (e: ActivityNotFoundException) {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                }
        }

        /**
         * Opens the given url in the default browser.
         */
        fun openUrl(activity: Activity, url: String) {
                // An empty url returns without starting any activity.
                if (url.isEmpty()) {
                        return
                }

                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                activity.startActivity(i)
        }

        /**
         * Holds the permissions needed by the app in a String array.
         */
        var permissions = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        }
}
