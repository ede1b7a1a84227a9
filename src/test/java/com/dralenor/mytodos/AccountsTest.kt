/*
 * Robolectric tests of sign-up, sign-in, password recovery, the home and user pages, and sign-out,
 * run against FirebaseAuth and the Users records in the database. Each test starts signed out with
 * the network on and makes its own account under a fresh email from uniqueEmail. Most results are
 * read from field errors, toasts and the activities the screens start.
 */
package com.dralenor.mytodos

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dralenor.mytodos.activities.MainActivity
import com.dralenor.mytodos.activities.SigninActivity
import com.dralenor.mytodos.activities.SignupActivity
import com.dralenor.mytodos.activities.SplashActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.text.DateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class AccountsTest {
    /**
     * One FirebaseAuth instance serves both the screens and the tests, so accounts created here
     * are the ones the screens sign into.
     */
    private val auth = FirebaseAuth.getInstance()

    @Before
    fun signedOut() {
        // Clears the user and network state that an earlier test may have left.
        auth.signOut()
        network(true)
    }

    /**
     * Opens a page of a new MainActivity, rotates it and renames the user: the text of the page's
     * view from before the rotation, then of the new one.
     */
    private fun renameAfterARotation(pageButton: Int, id: Int, username: String): List<String> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controller.get().click(pageButton)
        val old = controller.get().findViewById<TextView>(id)
        controller.recreate()
        // The rename is written straight to Users/<uid>/username after the rotation, so only a
        // live listener can show it.
        FirebaseDatabase.getInstance(DATABASE_URL).getReference("Users").child(auth.currentUser!!.uid).child("username").setValue(username)
        idle()
        // Both views are read after the write. The expected pair therefore checks that the view
        // from before the rotation keeps the old text while the new one follows.
        return listOf(old, controller.get().findViewById(id)).map { it.text.toString() }
    }

    @Test
    fun signUpStoresTheUserAndOpensMain() {
        val email = uniqueEmail()
        val main = signUpAndOpenMain(email, "Ada")
        assertEquals("User Created", toast())
        val record = userRecord(auth.currentUser!!.uid)
        assertEquals("Ada", record.child("username").value)
        assertEquals(email, record.child("email").value)
        // A new user's record starts with an empty image.
        assertEquals("", record.child("image").value)
        // Home greeting (page 0), cached for the next start.
        assertEquals("Hello, Ada", main.findViewById<TextView>(R.id.welcomeUser).text.toString())
        // The expected date is today's, in the default locale's long format.
        val today = DateFormat.getDateInstance(DateFormat.LONG).format(Date())
        assertEquals(today, main.findViewById<TextView>(R.id.currentDate).text.toString())
        assertEquals(listOf("Hello, Ada", "Hello, Ada L"), renameAfterARotation(R.id.homeBtn, R.id.welcomeUser, "Ada L"))
        val again = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // With the network turned off before the read, the renamed greeting must still be there.
        network(false)
        assertEquals("Hello, Ada L", again.findViewById<TextView>(R.id.welcomeUser).text.toString())
    }

    @Test
    fun signUpChecksItsFieldsInOrder() {
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        // Fills all three fields and submits each time, then returns the error on the one field
        // named.
        fun errorAfter(email: String, name: String, password: String, field: Int): CharSequence? {
            signup.type(R.id.inputMailText, email)
            signup.type(R.id.inputUsernameText, name)
            signup.type(R.id.inputPasscodeText, password)
            signup.click(R.id.confirmCreateAccountBtn)
            return signup.findViewById<EditText>(field).error
        }
        // Each call fixes one more field, so the four errors show that the checks run in the order
        // email, username, password, length.
        assertEquals("Please input E-mail", errorAfter("", "", "", R.id.inputMailText))
        assertEquals("Please input Username", errorAfter("a@example.com", "", "", R.id.inputUsernameText))
        assertEquals("Please input Password", errorAfter("a@example.com", "Ada", "", R.id.inputPasscodeText))
        // abc12 has five characters, one short of six; secret1 has seven.
        assertEquals("Password must be 6+ characters", errorAfter("a@example.com", "Ada", "abc12", R.id.inputPasscodeText))
        network(false)
        // Offline, with all fields valid, the attempt must stop at a toast and create no user.
        errorAfter("a@example.com", "Ada", "secret1", R.id.inputPasscodeText)
        assertEquals("No network connection", toast())
        assertNull(auth.currentUser)

        val email = uniqueEmail()
        network(true)
        // The account is created directly and signed out, so the form's sign-up meets an email
        // that is already in use.
        auth.createUserWithEmailAndPassword(email, "secret1")
        auth.signOut()
        errorAfter(email, "Ada", "secret1", R.id.inputPasscodeText)
        assertEquals("The email address is already in use by another account.", toast())
        // None of the failed attempts above may have started an activity.
        assertNull(shadowOf(signup).nextStartedActivity)
    }

    @Test
    fun signInChecksThePasswordAndLinksToSignUp() {
        val email = uniqueEmail()
        auth.createUserWithEmailAndPassword(email, "secret1")
        auth.signOut()
        val signin = Robolectric.buildActivity(SigninActivity::class.java).setup().get()
        // With every field empty, the email error comes first.
        signin.click(R.id.confirmSignInBtn)
        assertEquals("Please input E-mail", signin.findViewById<EditText>(R.id.inputMailText).error)
        signin.type(R.id.inputMailText, email)
        signin.type(R.id.inputPasscodeText, "abc12")
        signin.click(R.id.confirmSignInBtn)
        assertEquals("Password must be 6+ characters", signin.findViewById<EditText>(R.id.inputPasscodeText).error)

        // Seven characters pass the local checks, so this attempt reaches FirebaseAuth and fails
        // there.
        signin.type(R.id.inputPasscodeText, "wrong12")
        signin.click(R.id.confirmSignInBtn)
        assertEquals("The password is invalid.", toast())
        // The loading dialog must be closed after the failure, and no screen may have started.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertNull(shadowOf(signin).nextStartedActivity)

        signin.type(R.id.inputPasscodeText, "secret1")
        signin.click(R.id.confirmSignInBtn)
        // A correct password opens MainActivity and finishes sign-in.
        assertEquals(MainActivity::class.java.name, shadowOf(signin).nextStartedActivity.component!!.className)
        assertTrue(signin.isFinishing)

        val other = Robolectric.buildActivity(SigninActivity::class.java).setup().get()
        // The two forms link to each other in both directions.
        other.click(R.id.createAccountBtn)
        assertEquals(SignupActivity::class.java.name, shadowOf(other).nextStartedActivity.component!!.className)
        val signup = Robolectric.buildActivity(SignupActivity::class.java).setup().get()
        signup.click(R.id.signInBtn)
        assertEquals(SigninActivity::class.java.name, shadowOf(signup).nextStartedActivity.component!!.className)
    }

    @Test
    fun passwordRecoveryClosesItsLoadingDialog() {
        val email = uniqueEmail()
        auth.createUserWithEmailAndPassword(email, "secret1")
        auth.signOut()
        val signin = Robolectric.buildActivity(SigninActivity::class.java).setup().get()
        signin.click(R.id.forgotPasscodeBtn)
        // The recovery dialog stays open across the three attempts below.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<TextView>(R.id.recoverBtn).performClick()
        // An empty email is refused with a toast.
        assertEquals("Please input your E-mail", toast())
        dialog.findViewById<EditText>(R.id.inputTextMailRe).setText(email)
        dialog.findViewById<TextView>(R.id.recoverBtn).performClick()
        idle()
        assertEquals("Please check your Mail. A link has been sent", toast())
        // The loading dialog must be closed both after a sent link and after an unknown email.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        dialog.findViewById<EditText>(R.id.inputTextMailRe).setText("nobody@example.com")
        dialog.findViewById<TextView>(R.id.recoverBtn).performClick()
        idle()
        assertEquals("There is no user record corresponding to this email.", toast())
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun userPageShowsUploadsTheAvatarAndSignsOut() {
        val email = uniqueEmail()
        val main = signUpAndOpenMain(email, "Grace")
        main.click(R.id.userBtn)
        assertEquals("Grace", main.findViewById<TextView>(R.id.userName).text.toString())
        assertEquals("Email: $email", main.findViewById<TextView>(R.id.userMail).text.toString())
        // After a rotation, the user page's name must follow a rename just as the greeting does.
        assertEquals(listOf("Grace", "Grace H"), renameAfterARotation(R.id.userBtn, R.id.userName, "Grace H"))

        // Saving before any image is chosen only shows a toast.
        main.click(R.id.saveUpload)
        assertEquals("no file selected", toast())
        main.click(R.id.avatar)
        // Tapping the avatar must start a chooser for images that awaits a result.
        val chooser = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.action)
        assertEquals("image/*", chooser.intent.type)
        // A three-byte file stands as the chosen image and is fed back as the chooser's result.
        val image = File(main.cacheDir, "avatar.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        main.click(R.id.saveUpload)
        assertEquals("Upload successfully", toast())
        val url = userRecord(auth.currentUser!!.uid).child("image").value as String
        // The stored image address is a file path here, and that file's bytes must equal the
        // uploaded ones.
        assertTrue(File(Uri.parse(url).path!!).readBytes().contentEquals(byteArrayOf(1, 2, 3)))
        // The next upload is stored, but its address can't be fetched: the error shows.
        main.click(R.id.avatar)
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // No idling follows performClick here, so the storage folder is deleted before the
        // upload's callbacks run.
        main.findViewById<View>(R.id.saveUpload).performClick()
        File(main.filesDir, "storage").deleteRecursively()
        idle()
        assertEquals("Some error occurred", toast())

        main.click(R.id.signOutBtn)
        val splashIntent = shadowOf(main).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, splashIntent.component!!.className)
        // Sign-out must start SplashActivity with exactly these two flags, clearing the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, splashIntent.flags)
        assertNull(auth.currentUser)
        // Replaying the same intent with no user signed in, the splash must send them to
        // SigninActivity.
        val splash = Robolectric.buildActivity(SplashActivity::class.java, splashIntent).setup().get()
        assertEquals(SigninActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
