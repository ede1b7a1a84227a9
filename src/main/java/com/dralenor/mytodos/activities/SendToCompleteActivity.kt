/*
 * Shows a task whose alarm has fired and asks the user to confirm completing it. onCreate applies
 * the saved theme, then fills three text views from the intent's title, description and time
 * extras. Either dialog answer stops the ringtone and the vibration held by AlertReceiver and
 * closes the screen; Yes also opens MainActivity with the title and time.
 */
package com.dralenor.mytodos.activities

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.dralenor.mytodos.R
import com.dralenor.mytodos.fragments.SettingsFragment
import com.dralenor.mytodos.helper.ThemeManager
import com.dralenor.mytodos.receivers.AlertReceiver
import com.dralenor.mytodos.utils.Utils

class SendToCompleteActivity : AppCompatActivity() {
    private var completeTaskBtn: Button? = null
    private var setTaskDescription: TextView? = null
    private var setTaskTitle: TextView? = null
    var mIntent: Intent? = null
    var title: String? = null
    var des: String? = null
    var time: String? = null
    private var setTaskTime: TextView? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is read and applied before super.onCreate and setContentView, so the layout is
        // inflated with it; 0 is used when no theme has been saved.
        val sSharedPreferences :SharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val savedTheme : Int  = sSharedPreferences.getInt(SettingsFragment.THEME_PREF_KEY,0)
        val themeManager = ThemeManager.getInstance(this)!!
        themeManager.onActivityCreateSetTheme(this,savedTheme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_send_to_complete)
        initViews()
        contentViews()
    }

    private fun initViews() {
        completeTaskBtn = findViewById(R.id.completeTaskBtn)
        setTaskTime = findViewById(R.id.setTaskTime)
        setTaskDescription = findViewById(R.id.setTaskDescription)
        setTaskTitle = findViewById(R.id.setTaskTitle)
    }

    private fun contentViews() {
        mIntent = intent
        // getStringExtra returns null for a missing extra, and the matching TextView then shows
        // empty text.
        title = mIntent!!.getStringExtra("com.dralenor.mytodos.TITLE")
        des = mIntent!!.getStringExtra("com.dralenor.mytodos.DESC")
        time = mIntent!!.getStringExtra("com.dralenor.mytodos.TIME")
        setTaskTitle!!.text = title
        setTaskDescription!!.text = des
        setTaskTime!!.text = time
        completeTaskBtn!!.setOnClickListener { showCompleteTaskDialog() }
    }

    private fun showCompleteTaskDialog() {
        val dialog = AlertDialog.Builder(this)
        dialog.setTitle("Complete Task?")
        dialog.setMessage("Do you wish to complete this task?")
        // The dialog cannot be closed by back or an outside tap, so the ringtone and vibration
        // stop only through Yes or No.
        dialog.setCancelable(false)
        dialog.setPositiveButton("Yes") { _, _ -> sendToComplete() }
        dialog.setNegativeButton("No") { dialog, _ ->
            AlertReceiver.taskRingtone.stop()
            AlertReceiver.vibrator.cancel()
            dialog.dismiss()
            finish()
            Utils.customToast(this,
                "Cancelled", resources.getColor(R.color.tint_color), R.drawable.ic_add)
        }
        val alertDialog = dialog.create()
        alertDialog.show()
    }

    private fun sendToComplete() {
        AlertReceiver.taskRingtone.stop()
        AlertReceiver.vibrator.cancel()
        // Only title and time are sent, under the companion's keys; the description is not passed
        // on.
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra(TITLE, title)
        intent.putExtra(TIME, time)
        startActivity(intent)
        finish()
        Utils.customToast(this,
            "Task Completed", resources.getColor(R.color.tint_color), R.drawable.ic_add)
    }

    companion object {
        /**
         * Keys under which sendToComplete puts extras for MainActivity; DESC is declared but not
         * used in this class.
         */
        val TITLE = " com.dralenor.mytodos.TITLE"
        val DESC = " com.dralenor.mytodos.DESC"
        val TIME = " com.dralenor.mytodos.TIME"
    }
}
