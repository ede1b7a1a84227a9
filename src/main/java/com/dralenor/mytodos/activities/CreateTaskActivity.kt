/*
 * Screen for creating a new task or editing an existing one: it returns the entered fields to the
 * caller in a result Intent and schedules an exact alarm for the chosen time. Edit mode depends on
 * whether the launching Intent has EXTRA_ID. In that mode the fields are prefilled, and the stored
 * time text is parsed back to seed the pickers. Picking a time runs in a fixed order: onDateSet
 * creates selectedDate and opens the time picker, then onTimeSet completes it and writes the
 * combined date,time text. saveCreatedTask validates the input, sets the result, calls
 * fireNotification when a time was picked here, and finishes. Ads show unless the stored purchase
 * flag is true, and going back can show an interstitial instead of leaving.
 */
package com.dralenor.mytodos.activities

import android.app.Activity
import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.PendingIntent
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.DatePicker
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.TimePicker

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.dralenor.mytodos.R
import com.dralenor.mytodos.fragments.SettingsFragment
import com.dralenor.mytodos.helper.AdController
import com.dralenor.mytodos.helper.ThemeManager
import com.dralenor.mytodos.receivers.AlertReceiver
import com.dralenor.mytodos.utils.Utils

import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class CreateTaskActivity : AppCompatActivity(), DatePickerDialog.OnDateSetListener,
    TimePickerDialog.OnTimeSetListener {
    private lateinit var backBtn: ImageView
    private lateinit var inputTaskNameText: EditText
    private lateinit var inputDescriptionText: EditText

    private lateinit var selectDateTimeBtn: Button
    private lateinit var chooseCategoryBtn: RelativeLayout
    private lateinit var createTaskBtn: Button
    private lateinit var cancelBtn: TextView

    private lateinit var dateTxtSet: TextView
    private lateinit var timeTxtSet: TextView
    private lateinit var timeTxt: TextView
    private lateinit var categoryTypeText: TextView
    private lateinit var categoryIcon: ImageView
    /**
     * Drawable resource of the chosen category. It stays 0 until a category is picked or one
     * arrives in the edit Intent, and it is passed on unchanged in both the result and the alarm
     * Intent.
     */
    private var categoryIconRes: Int = 0

    /**
     * Seed values for the date and time pickers. The month is zero-based, as Calendar.MONTH and
     * DatePickerDialog both expect. If parsing fails, these keep whatever they held before, which
     * is zero on the first open.
     */
    private var Mmonth: Int = 0
    private var Myear: Int = 0
    private var Mday: Int = 0
    private var Mhour: Int = 0
    private var Mminute: Int = 0

    private lateinit var mIntent: Intent

    /**
     * Date and time texts in the default locale's short formats. Both stay null until the user
     * finishes the pickers, so a non-null currentTime means onTimeSet has run.
     */
    private var dateSelected: String? = null
    /**
     * Assigned only in onDateSet, which always runs before onTimeSet. saveCreatedTask reads it
     * only when currentTime is non-null, so this lateinit property is never read uninitialised.
     */
    private lateinit var selectedDate: Calendar
    private var currentTime: String? = null

    private lateinit var bottomSheetChooseTaskCategoryDialog: BottomSheetDialog

    private lateinit var container: LinearLayout

    private lateinit var activity: Activity

    override fun onCreate(savedInstanceState: Bundle?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val themeLightMode = sharedPreferences.getInt(SettingsFragment.THEME_PREF_KEY, 0)
        // The theme is applied before super.onCreate and setContentView so that the inflated
        // layout uses it.
        ThemeManager.getInstance(this)!!.onActivityCreateSetTheme(this, themeLightMode)

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_task)
        // Must be set before bottomSheetChooseTaskCategoryDialog runs, because that method builds
        // the sheet with this reference. The picker dialogs and alarm Intents use it too.
        activity = this

        // initViews must come first, since contentViews and the sheet listeners use the lateinit
        // views it assigns.
        initViews()
        contentViews()
        bottomSheetChooseTaskCategoryDialog()
    }

    private fun initViews() {
        backBtn = findViewById(R.id.backBtn)
        inputTaskNameText = findViewById(R.id.inputTaskNameText)
        inputDescriptionText = findViewById(R.id.inputDescriptionText)
        container = findViewById(R.id.banner_container)

        selectDateTimeBtn = findViewById(R.id.selectDateTimeBtn)
        chooseCategoryBtn = findViewById(R.id.chooseCategoryBtn)
        createTaskBtn = findViewById(R.id.createTaskBtn)
        cancelBtn = findViewById(R.id.cancelBtn)

        dateTxtSet = findViewById(R.id.dateTxtSet)
        timeTxtSet = findViewById(R.id.timeTxtSet)
        timeTxt = findViewById(R.id.timeTxt)

        categoryTypeText = findViewById(R.id.categoryTypeText)
        categoryIcon = findViewById(R.id.categoryIcon)
    }

    private fun contentViews() {
        // The purchase flag is read from the private "MyPref" store, not the default preferences
        // used for the theme. It is copied into PremiumActivity.purchaseValueFromPref, which
        // onBackPressed checks later.
        val preferenceObject = getPreferenceObject()
        val getValueBoolean = preferenceObject.getBoolean("purchase", false)
        PremiumActivity.purchaseValueFromPref = getValueBoolean
        if (PremiumActivity.purchaseValueFromPref == true) {
            container.visibility = View.GONE
        } else {
            container.visibility = View.VISIBLE
            AdController.loadBannerAd(this, container)
            AdController.loadInterAd(this)
        }
        mIntent = intent
        // A present EXTRA_ID means edit mode. Later branches in the picker listener and in
        // saveCreatedTask test the same condition.
        if (mIntent.hasExtra(EXTRA_ID)) {
            val taskName = mIntent.getStringExtra(EXTRA_TITLE)
            val taskDescription = mIntent.getStringExtra(EXTRA_DESC)
            val taskTime = mIntent.getStringExtra(EXTRA_TIME)
            val taskCategoryIcon = mIntent.getIntExtra(EXTRA_CATEGORY_ICON, 0)
            val taskCategoryName = mIntent.getStringExtra(EXTRA_CATEGORY_NAME)

            inputTaskNameText.setText(taskName)
            inputDescriptionText.setText(taskDescription)
            // timeTxt holds the combined text "date,time", which the picker listener parses back
            // and saveCreatedTask saves as is in edit mode.
            timeTxt.text = taskTime
            categoryIcon.setBackgroundResource(taskCategoryIcon)
            categoryIconRes = taskCategoryIcon
            categoryTypeText.text = taskCategoryName

            //update Task
            createTaskBtn.text = "Update Task"
            cancelBtn.text = "Cancel Update"
            title = "Edit Task"
        } else {
            this.title = "Create Task"
        }

        selectDateTimeBtn.setOnClickListener {
            if (mIntent.hasExtra(EXTRA_ID)) {
                val currentDateTime: String = timeTxt.text.toString()
                // The pattern is the locale's short date pattern plus "," plus its short time
                // pattern. It mirrors the "%s,%s" text that onTimeSet builds from the same two
                // formats, so text made on this device parses back. For example, a US English time
                // part uses "h:mm a" and reads "2:30 PM".
                val storedPattern = (DateFormat.getDateInstance(DateFormat.SHORT) as SimpleDateFormat).toPattern() +
                        "," + (DateFormat.getTimeInstance(DateFormat.SHORT) as SimpleDateFormat).toPattern()
                val is24hoursFormat: Boolean = Utils.is24hoursFormat(this)
                if (is24hoursFormat) {
                    val simpleDateFormat = SimpleDateFormat(storedPattern, Locale.getDefault())
                    try {
                        val date: Date = simpleDateFormat.parse(currentDateTime)
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        Myear = calendar.get(Calendar.YEAR)
                        Mmonth = calendar.get(Calendar.MONTH)
                        Mday = calendar.get(Calendar.DAY_OF_MONTH)
                        Mhour = calendar.get(Calendar.HOUR_OF_DAY)
                        Mminute = calendar.get(Calendar.MINUTE)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }else {
                    val simpleDateFormat = SimpleDateFormat(storedPattern, Locale.getDefault())
                    try {
                        val date: Date = simpleDateFormat.parse(currentDateTime)
                        val calendar = Calendar.getInstance()
                        calendar.time = date
                        Myear = calendar.get(Calendar.YEAR)
                        Mmonth = calendar.get(Calendar.MONTH)
                        Mday = calendar.get(Calendar.DAY_OF_MONTH)
                        Mhour = calendar.get(Calendar.HOUR_OF_DAY)
                        Mminute = calendar.get(Calendar.MINUTE)
                    } catch (e: ParseException) {
                        e.printStackTrace()
                    }
                }
            } else {
                // For a new task the pickers open at the current date and time.
                val calendar = Calendar.getInstance()
                Myear = calendar.get(Calendar.YEAR)
                Mmonth = calendar.get(Calendar.MONTH)
                Mday = calendar.get(Calendar.DAY_OF_MONTH)
                Mhour = calendar.get(Calendar.HOUR_OF_DAY)
                Mminute = calendar.get(Calendar.MINUTE)
            }

            val datePickerDialog = DatePickerDialog(activity, this, Myear, Mmonth, Mday)
            // Setting the minimum to one second before now disables earlier days while keeping
            // today selectable.
            datePickerDialog.datePicker.minDate = System.currentTimeMillis() - 1000;
            datePickerDialog.show()
        }

        chooseCategoryBtn.setOnClickListener {
            bottomSheetChooseTaskCategoryDialog.show()
        }

        backBtn.setOnClickListener {
            onBackPressed()
        }

        createTaskBtn.setOnClickListener {
            saveCreatedTask(mIntent)
        }

        cancelBtn.setOnClickListener {
            onBackPressed()
        }
    }

    /**
     * Validation runs after the values are gathered. Each failed check shows an error and returns,
     * leaving the screen open with no result set.
     */
    private fun saveCreatedTask(intent: Intent) {
        val taskName: String = inputTaskNameText.text.toString()
        val taskDes: String = inputDescriptionText.text.toString()
        val taskCategoryName = if (intent.hasExtra(EXTRA_ID)) {
            categoryTypeText.text.toString()
        } else {
            categoryTypeText.text.toString()
        }


        // In edit mode the visible text is saved, and onTimeSet rewrites it if the user picks
        // again. In create mode the text is rebuilt from the two picked parts.
        val taskDateTime = if (intent.hasExtra(EXTRA_ID)) {
            timeTxt.text.toString()
        } else {
            String.format("%s,%s", dateSelected, currentTime)
        }

        if (TextUtils.isEmpty(taskName)) {
            inputTaskNameText.error = "Please input a Task"
            return
        }

        if (TextUtils.isEmpty(taskDes)) {
            inputDescriptionText.error = "Write a short description"
            return
        }

        // A time text of zero or one character counts as no time chosen.
        if (timeTxt.text.length <= 1) {
            Utils.customToast(
                this,
                "Please select a time",
                resources.getColor(R.color.tint_color),
                R.drawable.ic_add
            )
            return
        }

        val data = Intent()
        data.putExtra(EXTRA_TITLE, taskName)
        data.putExtra(EXTRA_DESC, taskDes)
        data.putExtra(EXTRA_TIME, taskDateTime)
        data.putExtra(EXTRA_CATEGORY_ICON, categoryIconRes)
        data.putExtra(EXTRA_CATEGORY_NAME, taskCategoryName)

        // -1 is the "no id" default, so EXTRA_ID is copied back only when the launching Intent
        // carried one.
        val id = getIntent().getIntExtra(EXTRA_ID, -1)
        if (id != -1) {
            data.putExtra(EXTRA_ID, id)
        }

        // The caller receives RESULT_OK with the fields under the companion keys; the same keys
        // are used for the alarm Intent.
        setResult(RESULT_OK, data)
        timeTxt.text = taskDateTime
        // The reminder is scheduled only when the task is saved, for a time picked on this screen.
        if (currentTime != null) fireNotification(selectedDate)

        finish()
    }

    companion object {
        /**
         * Extra keys shared by the launching Intent, the result Intent and the AlertReceiver
         * broadcast.
         */
        val EXTRA_ID = "com.dralenor.mytodos.EXTRA_ID"
        val EXTRA_TITLE = "com.dralenor.mytodos.EXTRA_TITLE"
        val EXTRA_DESC = "com.dralenor.mytodos.EXTRA_DES"
        val EXTRA_TIME = "com.dralenor.mytodos.EXTRA_TIME"
        val EXTRA_CATEGORY_ICON = "com.dralenor.mytodos.EXTRA_CATEGORY_ICON"
        val EXTRA_CATEGORY_NAME = "com.dralenor.mytodos.EXTRA_CATEGORY_NAME"
    }

    /**
     * Builds the broadcast for AlertReceiver from the current field values. It removes the alarm
     * of an edited task, then either schedules the new one at targetCal or cancels it.
     */
    private fun fireNotification(targetCal: Calendar) {
        val intent = Intent(activity, AlertReceiver::class.java)

        val taskName = inputTaskNameText.text.toString()
        val taskDes = inputDescriptionText.text.toString()
        val taskCategoryName = categoryTypeText.text.toString()
        // This is rebuilt from the picked parts so that it matches the create-mode text saved by
        // saveCreatedTask. Its hash then identifies the alarm when the task is edited later.
        val taskDateTime = String.format("%s,%s", dateSelected, currentTime)

        intent.putExtra(EXTRA_TITLE, taskName)
        intent.putExtra(EXTRA_DESC, taskDes)
        intent.putExtra(EXTRA_TIME, taskDateTime)
        intent.putExtra(EXTRA_CATEGORY_ICON, categoryIconRes)
        intent.putExtra(EXTRA_CATEGORY_NAME, taskCategoryName)

        // The request code comes from the task's time text, so each task has its own alarm and
        // AlertReceiver its own notification. FLAG_UPDATE_CURRENT replaces the extras of an alarm
        // set for the same text, and FLAG_IMMUTABLE is required on Android 12 and later.
        val pendingIntent = PendingIntent.getBroadcast(
            this,
            taskDateTime.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // PendingIntent matching ignores extras, so an Intent with only the receiver class plus
        // the old request code finds the earlier alarm.
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        // An edited task's alarm was set under its old time text; the new one replaces it.
        if (mIntent.hasExtra(EXTRA_ID)) alarmManager.cancel(PendingIntent.getBroadcast(this,
            mIntent.getStringExtra(EXTRA_TIME).hashCode(), Intent(activity, AlertReceiver::class.java), PendingIntent.FLAG_IMMUTABLE))
        // A time already past, such as earlier today, is not scheduled. Any alarm already set
        // under this request code is cancelled instead.
        if (targetCal.before(Calendar.getInstance())) {
            alarmManager.cancel(pendingIntent)
        } else {
            alarmManager.setExact(
                AlarmManager.RTC_WAKEUP,
                targetCal.timeInMillis,
                pendingIntent
            )
        }

    }

    /**
     * The Kotlin set operator calls Calendar.set(year, month, day). The hour, minute and second
     * stay at the current moment until onTimeSet overwrites the hour and minute; the seconds
     * remain.
     */
    override fun onDateSet(view: DatePicker?, year: Int, month: Int, dayOfMonth: Int) {
        val calendar = Calendar.getInstance()
        calendar[year, month] = dayOfMonth
        selectedDate = calendar

        val dateFormat = DateFormat.getDateInstance(DateFormat.SHORT)
        dateSelected = dateFormat.format(selectedDate.time)

        val is24HourFormat: Boolean = android.text.format.DateFormat.is24HourFormat(this)
        // The time picker opens only after a date is chosen and starts at the seeded hour and
        // minute. It follows the system 24-hour setting.
        TimePickerDialog(activity, this, Mhour, Mminute, is24HourFormat).show()
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // Calendar.set(year, month, day, hour, minute) keeps the picked date and replaces only the
        // hour and minute.
        selectedDate[selectedDate.get(Calendar.YEAR), selectedDate.get(Calendar.MONTH), selectedDate.get(
            Calendar.DAY_OF_MONTH
        ), hourOfDay] = minute

        val timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT)
        currentTime = timeFormat.format(selectedDate.time)


        // Example: in a US English locale, picking 14:30 gives currentTime "2:30 PM". timeTxt then
        // shows dateSelected, a comma, and "2:30 PM", while the two smaller labels show each part
        // alone.
        val formatDate: String = String.format("%s,%s", dateSelected, currentTime)
        val formattedCurrentTime = String.format("%s", currentTime)
        val formattedDateSelected = String.format("%s", dateSelected)

        timeTxt.text = formatDate
        timeTxtSet.text = formattedCurrentTime
        dateTxtSet.text = formattedDateSelected
    }

    /**
     * Built once in onCreate and reused on every chooseCategoryBtn click. Each option sets the
     * same icon resource and a fixed category name, then closes the sheet.
     */
    private fun bottomSheetChooseTaskCategoryDialog() {
        val bottomSheetDialogTheme = R.style.SheetDialog
        bottomSheetChooseTaskCategoryDialog = BottomSheetDialog(activity, bottomSheetDialogTheme)
        val bottomSheetView = layoutInflater.inflate(R.layout.bottom_sheet_task_category, null)
        bottomSheetChooseTaskCategoryDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        bottomSheetChooseTaskCategoryDialog.setContentView(bottomSheetView)
        bottomSheetChooseTaskCategoryDialog.setCancelable(true)

        val bannerAdContainer =
            bottomSheetChooseTaskCategoryDialog.findViewById<LinearLayout>(R.id.banner_container)
        // The !! assumes the sheet layout contains banner_container.
        AdController.loadBannerAd(activity, bannerAdContainer!!)


        val categoryFamilyBtn =
            bottomSheetChooseTaskCategoryDialog.findViewById<RelativeLayout>(R.id.categoryFamilyBtn)
        val categoryWorkBtn =
            bottomSheetChooseTaskCategoryDialog.findViewById<RelativeLayout>(R.id.categoryWorkBtn)
        val dismissBtn = bottomSheetChooseTaskCategoryDialog.findViewById<TextView>(R.id.dismissBtn)

        // Picking a category updates the visible text and icon and keeps the icon for
        // saveCreatedTask, which reads the name back from categoryTypeText.
        categoryFamilyBtn!!.setOnClickListener {
            categoryIcon.setBackgroundResource(R.drawable.ic_add)
            categoryIconRes = R.drawable.ic_add
            categoryTypeText.text = "Family"
            bottomSheetChooseTaskCategoryDialog.dismiss()
        }

        categoryWorkBtn!!.setOnClickListener {
            categoryIcon.setBackgroundResource(R.drawable.ic_add)
            categoryIconRes = R.drawable.ic_add
            categoryTypeText.text = "Work"
            bottomSheetChooseTaskCategoryDialog.dismiss()
        }
        dismissBtn!!.setOnClickListener {
            if (bottomSheetChooseTaskCategoryDialog.isShowing) {
                bottomSheetChooseTaskCategoryDialog.dismiss()
            }
        }
    }

    /**
     * A separate preference file from the default one read in onCreate.
     */
    private fun getPreferenceObject(): SharedPreferences {
        return applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
    }

    /**
     * Both the back button and the cancel button come here. For non-purchasers the shared
     * AdController counter goes up on each press. When it equals adDisplayCounter, an interstitial
     * is shown and super.onBackPressed is not called on this path.
     */
    override fun onBackPressed() {
        if (PremiumActivity.purchaseValueFromPref == true) {
            super.onBackPressed()
        } else {
            AdController.adCounter++
            if (AdController.adCounter == AdController.adDisplayCounter) {
                AdController.showInterAd(activity,null, 0)
            } else {
                super.onBackPressed()
            }
        }
    }
}
