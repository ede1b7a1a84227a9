/*
 * Follows a task's reminder from start to end. A task saved in CreateTaskActivity schedules an
 * alarm; firing it runs AlertReceiver, which vibrates and posts a notification, and the
 * notification's content intent opens SendToCompleteActivity. answerReminder drives that whole
 * path and answers the Complete Task dialog. One test checks that the positive answer puts the
 * task on the completed page and that it is still there after a re-creation; the other checks that
 * the negative answer records nothing.
 */
package com.dralenor.mytodos

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.widget.ListView
import com.dralenor.mytodos.activities.CreateTaskActivity
import com.dralenor.mytodos.activities.MainActivity
import com.dralenor.mytodos.activities.SendToCompleteActivity
import com.dralenor.mytodos.receivers.AlertReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class ReminderTest {
    private fun completedTitles(main: MainActivity): List<String> {
        main.click(R.id.completedBtn)
        val list = main.findViewById<ListView>(R.id.completedList)
        // Each completed entry is read through its adapter item's toString; a completed task reads
        // as its title, a newline, then its reminder time.
        return List(list.adapter.count) { list.adapter.getItem(it).toString() }
    }

    /**
     * Fires the reminder that CreateTaskActivity schedules, opens its notification, taps Complete
     * and answers the dialog with the given button, which stops the vibration either way.
     */
    private fun answerReminder(button: Int): SendToCompleteActivity {
        val main = signUpAndOpenMain(uniqueEmail())
        main.click(R.id.createTaskBtn)
        val create = Robolectric.buildActivity(CreateTaskActivity::class.java,
            shadowOf(main).nextStartedActivity).setup().get()
        create.type(R.id.inputTaskNameText, "Buy milk")
        create.type(R.id.inputDescriptionText, "Two litres")
        create.pickTime(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) })
        create.click(R.id.createTaskBtn)
        val alarms = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java))
        // Registered before the alarm fires, so the media player already knows the sound the
        // receiver plays.
        alarmSoundPlays()
        // Only the next scheduled alarm is fired, which is the one the new task set.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        idle()

        assertTrue(shadowOf(AlertReceiver.vibrator).isVibrating)
        val notification = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            .allNotifications.single()
        assertEquals("Buy milk", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Two litres", notification.extras.getString(Notification.EXTRA_TEXT))
        val complete = Robolectric.buildActivity(SendToCompleteActivity::class.java,
            shadowOf(notification.contentIntent).savedIntent).setup().get()
        // The completion screen must show the title, the description and the same time text the
        // create screen displayed.
        assertEquals(listOf("Buy milk", "Two litres", create.text(R.id.timeTxt)),
            listOf(R.id.setTaskTitle, R.id.setTaskDescription, R.id.setTaskTime).map { complete.text(it) })
        complete.click(R.id.completeTaskBtn)
        assertEquals("Complete Task?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        // The button constant chooses the answer: BUTTON_POSITIVE completes the task and
        // BUTTON_NEGATIVE cancels.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        idle()
        assertFalse(shadowOf(AlertReceiver.vibrator).isVibrating)
        return complete
    }

    @Test
    fun completingRecordsTheTaskOnTheCompletedPage() {
        val complete = answerReminder(DialogInterface.BUTTON_POSITIVE)
        // Completing also stops the ringtone that the receiver holds.
        assertFalse(AlertReceiver.taskRingtone.isPlaying)
        assertEquals("Task Completed", toast())
        assertTrue(complete.isFinishing)

        // Completing hands on to MainActivity, and that same intent builds the screen that must
        // list the task.
        val handed: Intent = shadowOf(complete).nextStartedActivity
        assertEquals(MainActivity::class.java.name, handed.component!!.className)
        val controller = Robolectric.buildActivity(MainActivity::class.java, handed).setup()
        val expected = listOf("Buy milk\n" + complete.text(R.id.setTaskTime))
        assertEquals(expected, completedTitles(controller.get()))
        // Reading the list again after the activity is rebuilt shows the entry does not depend on
        // the first instance.
        controller.recreate()
        assertEquals(expected, completedTitles(controller.get()))
    }

    @Test
    fun noStopsTheAlarmAndRecordsNothing() {
        val complete = answerReminder(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Cancelled", toast())
        assertTrue(complete.isFinishing)
        // Cancelling starts no activity, and a fresh MainActivity shows an empty completed list.
        assertNull(shadowOf(complete).nextStartedActivity)
        assertEquals(emptyList<String>(), completedTitles(Robolectric.buildActivity(MainActivity::class.java).setup().get()))
    }
}
