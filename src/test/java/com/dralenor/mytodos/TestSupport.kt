/*
 * Shared helpers for the Robolectric tests. They cover device setup, such as network state and a
 * playable alarm sound; short view actions that click, type and read text by id; and flows for
 * signing up, reading a user record and picking a reminder time. Helpers that act on views idle
 * the main looper afterwards, so posted work has run before the caller asserts. signUpAndOpenMain
 * is the usual entry point: it resets shared state, signs out, marks the network validated and
 * returns a visible MainActivity.
 */
package com.dralenor.mytodos

import android.app.Activity
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.media.RingtoneManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dralenor.mytodos.activities.CreateTaskActivity
import com.dralenor.mytodos.activities.MainActivity
import com.dralenor.mytodos.activities.SignupActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.util.Calendar

/**
 * The database instance that userRecord reads from.
 */
const val DATABASE_URL = "https://todo-app-database.example/"

/** The device's part: a validated network, or one that is not validated. */
fun network(validated: Boolean) {
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    val capabilities = ShadowNetworkCapabilities.newInstance()
    // Without VALIDATED, the active network is reported but not as validated.
    if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    // These capabilities replace the ones of the network that is active now.
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
}

/** The device's part: an alarm sound that its media player can play. */
fun alarmSoundPlays() {
    val sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
    // Declares the sound 60 s long with no preparation delay, so the media player can prepare and
    // play it.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), sound), ShadowMediaPlayer.MediaInfo(60000, 0))
}

/**
 * Runs everything queued on the main looper that is due now; tasks posted with a later delay stay
 * queued.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun toast(): String? = ShadowToast.getTextOfLatestToast()

fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

fun Activity.click(id: Int) {
    findViewById<View>(id).performClick()
    // Idling after the click lets handlers, dialogs and started activities settle before the
    // caller checks them.
    idle()
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Waits for work that a background thread hands back to the main thread. */
fun waitUntil(condition: () -> Boolean) {
    // Polls for up to 5 s and returns quietly on timeout, leaving the caller's next assertion to
    // fail.
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) {
        // Sleeping gives the background thread time to run; idling then runs what it posted to the
        // main thread.
        Thread.sleep(10)
        idle()
    }
}

/**
 * nanoTime gives each sign-up in the same run a different address.
 */
fun uniqueEmail() = "user${System.nanoTime()}@example.com"

/** Signs a new user up through SignupActivity and returns the MainActivity it opens. */
fun signUpAndOpenMain(email: String, username: String = "Ada"): MainActivity {
    // A device has one Application; each test has its own, but the factory keeps the first one.
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
    // Signing out first makes sign-up start with no user, whatever an earlier test left.
    FirebaseAuth.getInstance().signOut()
    network(true)
    // The Picasso provider is set up before any activity is built, so it exists when screens load
    // images.
    Robolectric.setupContentProvider(PicassoProvider::class.java)
    val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
    signup.type(R.id.inputMailText, email)
    signup.type(R.id.inputUsernameText, username)
    signup.type(R.id.inputPasscodeText, "secret1")
    signup.click(R.id.confirmCreateAccountBtn)
    // Sign-up starts MainActivity, and that intent is used so the main screen receives whatever
    // sign-up passed on.
    val next: Intent = shadowOf(signup).nextStartedActivity
    return Robolectric.buildActivity(MainActivity::class.java, next).setup().visible().get().also { idle() }
}

/** The stored Users/<uid> record. */
fun userRecord(uid: String): DataSnapshot {
    // The listener fills record only when idle runs its callback; if no value arrives, record
    // stays null and the !! throws.
    var record: DataSnapshot? = null
    FirebaseDatabase.getInstance(DATABASE_URL).getReference("Users").child(uid)
        .addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) { record = snapshot }
            override fun onCancelled(error: DatabaseError) {}
        })
    idle()
    return record!!
}

/** Picks the reminder's date, then its time, in the two pickers the date button opens. */
fun CreateTaskActivity.pickTime(at: Calendar) {
    click(R.id.selectDateTimeBtn)
    val datePicker = ShadowDialog.getLatestDialog() as DatePickerDialog
    // The date picker is set and accepted first, which opens the time picker; idling lets that
    // second dialog appear before it is fetched.
    datePicker.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
    datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
    val timePicker = ShadowDialog.getLatestDialog() as TimePickerDialog
    timePicker.updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE))
    timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    idle()
}
