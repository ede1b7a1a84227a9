/*
 * Covers the home page's task list and CreateTaskActivity in both create and edit mode. It checks
 * the views, the rows stored in TaskDatabase and the alarms recorded by the shadow AlarmManager.
 * openCreate starts CreateTaskActivity from a click and returns a function that hands its result
 * back to MainActivity; that function must be called after saving so the list refreshes. List rows
 * are reached through row, which lays the RecyclerView out before looking up a holder.
 */
package com.dralenor.mytodos

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Notification
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.dralenor.mytodos.activities.CreateTaskActivity
import com.dralenor.mytodos.activities.MainActivity
import com.dralenor.mytodos.models.MyTask
import com.dralenor.mytodos.models.TaskDatabase
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.text.DateFormat
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TasksTest {
    /**
     * Lazy, so it is opened with the test's own Application, which exists only once the test runs.
     */
    private val database by lazy { TaskDatabase(RuntimeEnvironment.getApplication()) }
    private val alarms by lazy { shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)) }

    /**
     * The click is passed as a lambda, so the same helper serves both the create button and a tap
     * on a list row; both start the activity for a result.
     */
    private fun openCreate(main: MainActivity, click: () -> Unit): Pair<CreateTaskActivity, () -> Unit> {
        click()
        val started = shadowOf(main).nextStartedActivityForResult
        val create = Robolectric.buildActivity(CreateTaskActivity::class.java, started.intent).setup().get()
        // The returned lambda must run after the save click, since it reads the result code and
        // intent the activity has set by then.
        return create to {
            shadowOf(main).receiveResult(started.intent, shadowOf(create).resultCode, shadowOf(create).resultIntent)
            idle()
        }
    }

    private fun RecyclerView.row(position: Int): RecyclerView.ViewHolder {
        // The list is measured and laid out at a fixed 1080 by 1920 so its rows get holders; the
        // lookup then expects one at the given position.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
        return findViewHolderForAdapterPosition(position)!!
    }

    @Test
    fun createStoresListsAndSchedulesTheReminder() {
        val main = signUpAndOpenMain(uniqueEmail())
        assertEquals("You have 0 tasks pending", main.text(R.id.taskCounter))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.emptyTasksLinearLay).visibility)
        val (create, deliver) = openCreate(main) { main.click(R.id.createTaskBtn) }
        assertEquals("Create Task", create.title)
        create.type(R.id.inputTaskNameText, "Buy milk")
        create.type(R.id.inputDescriptionText, "Two litres")
        // Tomorrow at 09:30 keeps the reminder in the future whatever time the test runs.
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.HOUR_OF_DAY, 9); set(Calendar.MINUTE, 30) }
        create.pickTime(at)
        // The time field holds the date text and the time text joined by a comma, and that same
        // string is stored as the task's time.
        assertEquals(create.text(R.id.dateTxtSet) + "," + create.text(R.id.timeTxtSet), create.text(R.id.timeTxt))
        create.click(R.id.chooseCategoryBtn)
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        sheet.findViewById<View>(R.id.categoryWorkBtn)!!.performClick()
        assertEquals("Work", create.text(R.id.categoryTypeText))
        // Picking a category sets its name on the screen and closes the sheet.
        assertFalse(sheet.isShowing)
        create.click(R.id.createTaskBtn)
        deliver()
        // Times are compared in whole minutes, because the pickers set only the hour and minute;
        // for example 09:30:42 in at and an alarm at 09:30:00 give the same minute.
        assertEquals(at.timeInMillis / 60000, alarms.peekNextScheduledAlarm()!!.triggerAtTime / 60000)

        assertEquals("Task Created", toast())
        assertEquals("You have 1 tasks pending", main.text(R.id.taskCounter))
        assertEquals(View.GONE, main.findViewById<View>(R.id.emptyTasksLinearLay).visibility)
        // Exactly one row must be stored, holding the time text as it was shown.
        val stored = database.getAllTasks().single()
        assertEquals(listOf("Buy milk", "Two litres", create.text(R.id.timeTxt), "Work"),
            listOf(stored.titleTask, stored.description, stored.taskTime, stored.taskCategoryName))
        val row = main.findViewById<RecyclerView>(R.id.recyclerView).row(0).itemView
        assertEquals("Buy milk", row.findViewById<android.widget.TextView>(R.id.taskTitle).text.toString())

        // A second task keeps the first one's reminder; editing the first one's time replaces its own.
        val (second, deliverSecond) = openCreate(main) { main.click(R.id.createTaskBtn) }
        second.type(R.id.inputTaskNameText, "Call the bank")
        second.type(R.id.inputDescriptionText, "About the card")
        second.pickTime((at.clone() as Calendar).apply { add(Calendar.HOUR_OF_DAY, 1) })
        second.click(R.id.createTaskBtn)
        deliverSecond()
        val (edit, deliverEdit) = openCreate(main) { main.findViewById<RecyclerView>(R.id.recyclerView).row(0).itemView.performClick() }
        // at itself is moved two hours later, to 11:30, so from here on it holds the edited time.
        edit.pickTime(at.apply { add(Calendar.HOUR_OF_DAY, 2) })
        edit.click(R.id.createTaskBtn)
        deliverEdit()
        // The second task's 10:30 is 60 minutes below the edited 11:30, and the first task's old
        // 09:30 alarm must be gone, so exactly these two remain.
        assertEquals(listOf(at.timeInMillis / 60000 - 60, at.timeInMillis / 60000),
            alarms.scheduledAlarms.map { it.triggerAtTime / 60000 }.sorted())
        alarmSoundPlays()
        // Both remaining alarms fire, and each must post a notification titled with its own task.
        alarms.scheduledAlarms.toList().forEach { alarms.fireAlarm(it) }
        idle()
        assertEquals(setOf("Buy milk", "Call the bank"), shadowOf(main.getSystemService(NotificationManager::class.java))
            .allNotifications.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
    }

    @Test
    fun createChecksItsFieldsAndSchedulesNoReminderUntilSavedOrInThePast() {
        val main = signUpAndOpenMain(uniqueEmail())
        val (create, _) = openCreate(main) { main.click(R.id.createTaskBtn) }
        create.click(R.id.createTaskBtn)
        // Saving checks the fields in order, first the title, then the description, then the time,
        // and stores nothing while any check fails.
        assertEquals("Please input a Task", create.findViewById<EditText>(R.id.inputTaskNameText).error)
        create.type(R.id.inputTaskNameText, "Buy milk")
        create.click(R.id.createTaskBtn)
        assertEquals("Write a short description", create.findViewById<EditText>(R.id.inputDescriptionText).error)
        create.type(R.id.inputDescriptionText, "Two litres")
        create.click(R.id.createTaskBtn)
        assertEquals("Please select a time", toast())
        assertFalse(create.isFinishing)
        assertEquals(0, database.getAllTasks().size)

        create.pickTime(Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) })
        // Picking a time only fills the field; no alarm is scheduled until the task is saved.
        assertEquals(0, alarms.scheduledAlarms.size)
        // Midnight today is already past, so saving with this time must schedule no alarm.
        create.pickTime(Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0) })
        create.click(R.id.createTaskBtn)
        assertNull(alarms.peekNextScheduledAlarm())
    }

    @Test
    @Config(qualifiers = "en-rGB")
    fun tapEditsTheSameStoredTask() {
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 5); set(Calendar.HOUR_OF_DAY, 19); set(Calendar.MINUTE, 40) }
        // Built from the locale's short date and time formats joined by a comma, the same shape
        // the time field shows, for 19:40 five days ahead.
        val stored = DateFormat.getDateInstance(DateFormat.SHORT).format(at.time) + "," + DateFormat.getTimeInstance(DateFormat.SHORT).format(at.time)
        // Inserted directly before the activity opens, so the list loads it on start.
        database.insert(MyTask("Buy milk", "Two litres", stored, 0, "Work"))
        val id = database.getAllTasks().single().id
        val main = signUpAndOpenMain(uniqueEmail())
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)
        val (edit, deliver) = openCreate(main) { list.row(0).itemView.performClick() }
        assertEquals(listOf("Buy milk", "Two litres", stored, "Work", "Update Task", "Cancel Update"),
            listOf(R.id.inputTaskNameText, R.id.inputDescriptionText, R.id.timeTxt, R.id.categoryTypeText,
                R.id.createTaskBtn, R.id.cancelBtn).map { edit.text(it) })
        edit.click(R.id.selectDateTimeBtn)
        val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Opening the date picker on an edit starts from the stored date; the month is zero-based,
        // as in Calendar.
        assertEquals(listOf(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH)),
            datePicker.datePicker.let { listOf(it.year, it.month, it.dayOfMonth) })
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val timePicker = shadowOf(ShadowDialog.getLatestDialog() as TimePickerDialog)
        // Accepting the date opens the time picker at the stored 19:40, which shows the stored
        // string was parsed back.
        assertEquals(listOf(19, 40), listOf(timePicker.hourOfDay, timePicker.minute))
        edit.type(R.id.inputTaskNameText, "Buy oat milk")
        edit.click(R.id.createTaskBtn)
        deliver()
        assertEquals("Task Updated", toast())
        val updated = database.getAllTasks().single()
        // The update keeps the row's id, so editing replaces the task instead of adding one.
        assertEquals(id, updated.id)
        assertEquals("Buy oat milk", updated.titleTask)
    }

    @Test
    fun swipeDeletesWithUndoFilterFindsByTitleAndTasksSurviveARestart() {
        database.insert(MyTask("Buy milk", "Two litres", "12/17/26,9:30 AM", 0, "Family"))
        database.insert(MyTask("Call the bank", "About the card", "12/18/26,10:00 AM", 0, "Work"))
        val main = signUpAndOpenMain(uniqueEmail())
        val list = main.findViewById<RecyclerView>(R.id.recyclerView)

        // The filter must match titles regardless of case, so MILK finds only Buy milk.
        main.type(R.id.inputText, "MILK")
        // Polled because the filtered result reaches the list only after the main thread handles
        // it.
        waitUntil { list.adapter!!.itemCount == 1 }
        assertEquals("Buy milk", (list.adapter as com.dralenor.mytodos.adapters.TaskAdapter).getTaskAt(0).titleTask)
        main.click(R.id.clearBtn)
        waitUntil { list.adapter!!.itemCount == 2 }
        assertEquals("", main.text(R.id.inputText))
        assertEquals(2, list.adapter!!.itemCount)

        // The ItemTouchHelper is the list's first item decoration, and its callback is read from
        // the private mCallback field so a swipe can be simulated without touch events.
        val swipe = (list.getItemDecorationAt(0) as ItemTouchHelper).let { helper ->
            ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }.get(helper) as ItemTouchHelper.Callback
        }
        // A left swipe on row 0 deletes Buy milk from the database at once; the snackbar's undo
        // then puts it back.
        swipe.onSwiped(list.row(0), ItemTouchHelper.LEFT)
        idle()
        assertEquals(listOf("Call the bank"), database.getAllTasks().map { it.titleTask })
        assertEquals("Task deleted", main.text(com.google.android.material.R.id.snackbar_text))
        main.click(com.google.android.material.R.id.snackbar_action)
        // Compared as a set, so the order in which the restored row comes back does not matter.
        assertEquals(setOf("Buy milk", "Call the bank"), database.getAllTasks().map { it.titleTask }.toSet())

        // A new MainActivity counts both rows, which shows the undo wrote the task back to the
        // database.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals("You have 2 tasks pending", restarted.text(R.id.taskCounter))
    }
}
