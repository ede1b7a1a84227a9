/*
 * Reads the reminder's title, description and time from the extras, starts sound and vibration,
 * and posts the notification under an id taken from the time. The ringtone and vibrator are kept
 * in companion fields for SendToCompleteActivity. Because they are lateinit, reading them before
 * the first broadcast throws.
 */
package com.dralenor.mytodos.receivers

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import com.dralenor.mytodos.R
import com.dralenor.mytodos.activities.CreateTaskActivity
import com.dralenor.mytodos.activities.SendToCompleteActivity

/**
 * Fires at a task's reminder time: rings the alarm tone, vibrates until SendToCompleteActivity
 * stops them, and posts a notification that opens SendToCompleteActivity.
 */
class AlertReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val title = intent.getStringExtra(CreateTaskActivity.EXTRA_TITLE)
        val description = intent.getStringExtra(CreateTaskActivity.EXTRA_DESC)

        taskRingtone = RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        taskRingtone.play()
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // The pattern is no delay, 1000 ms on and 1000 ms off; repeat index 0 loops it until
        // cancel is called.
        vibrator.vibrate(longArrayOf(0, 1000, 1000), 0)

        val openIntent = Intent(context, SendToCompleteActivity::class.java)
            .putExtra("com.dralenor.mytodos.TITLE", title)
            .putExtra("com.dralenor.mytodos.DESC", description)
            .putExtra("com.dralenor.mytodos.TIME", intent.getStringExtra(CreateTaskActivity.EXTRA_TIME))
        // One notification and request code per reminder time text, as CreateTaskActivity's alarm.
        val id = intent.getStringExtra(CreateTaskActivity.EXTRA_TIME).hashCode()
        // A null time hashes to 0. FLAG_UPDATE_CURRENT puts this broadcast's extras into an
        // existing PendingIntent that has the same code.
        val pendingIntent = PendingIntent.getActivity(context, id, openIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists leaves that channel as it is, so this
            // runs on every broadcast.
            manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Task reminders", NotificationManager.IMPORTANCE_HIGH))
        }
        val notification = NotificationCompat.Builder(context, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_add)
            .setContentTitle(title)
            .setContentText(description)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()
        // The same id as the request code, so a later reminder with the same time text replaces
        // this notification.
        manager.notify(id, notification)
    }

    companion object {
        private const val CHANNEL_ID = "task_reminders"
        lateinit var taskRingtone: Ringtone
        lateinit var vibrator: Vibrator
    }
}
