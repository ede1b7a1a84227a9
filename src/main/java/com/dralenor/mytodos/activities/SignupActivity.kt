/*
 * Runs the account-creation screen. It creates a Firebase Authentication user from an email and
 * password, then stores a User profile holding the username and email under Users/<uid> in
 * Firebase Realtime Database. onCreate applies the saved theme, inflates the layout and sets the
 * nullable auth and loading-dialog fields, then finds the views and wires the handlers. The later
 * !! unwraps depend on that order. A device that already has a signed-in user is sent straight to
 * MainActivity, and the sign-in link swaps back to SigninActivity and closes this screen.
 */
package com.dralenor.mytodos.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import com.dralenor.mytodos.R
import com.dralenor.mytodos.dialogs.LoadingProgressDialog
import com.dralenor.mytodos.fragments.SettingsFragment
import com.dralenor.mytodos.helper.ThemeManager
import com.dralenor.mytodos.models.User
import com.dralenor.mytodos.utils.Utils

class SignupActivity : AppCompatActivity() {
    /**
     * Nullable rather than lateinit, this is assigned in onCreate before contentViews unwraps it
     * with !!.
     */
    var firebaseAuth: FirebaseAuth? = null
    var loadingProgressDialog : LoadingProgressDialog? = null
    private lateinit var confirmCreateAccountBtn : FloatingActionButton
    private lateinit var inputMailText : EditText
    private lateinit var inputPasscodeText : EditText
    private lateinit var inputUsernameText : EditText
    private lateinit var activity : Activity
    private lateinit var signInBtn : TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        // setting Current Theme in RunTime
        val mSharedPreference= PreferenceManager.getDefaultSharedPreferences(applicationContext)
        val theme = mSharedPreference.getInt(SettingsFragment.THEME_PREF_KEY, 0)
        ThemeManager.getInstance(this)!!.onActivityCreateSetTheme(this, theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        activity = this
        //Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance()

        // LoadingDialog
        loadingProgressDialog = LoadingProgressDialog(activity)

        initViews()
        contentViews()
    }

    private fun initViews(){
        inputUsernameText = findViewById(R.id.inputUsernameText)
        inputPasscodeText = findViewById(R.id.inputPasscodeText)
        inputMailText = findViewById(R.id.inputMailText)
        confirmCreateAccountBtn =  findViewById(R.id.confirmCreateAccountBtn)
        signInBtn = findViewById(R.id.signInBtn)
    }

    private fun contentViews(){
        // Checked once as the screen is created. The listeners below are still attached
        // afterwards, but finish closes the screen.
        if (firebaseAuth!!.currentUser != null){
            startActivity(Intent(activity, MainActivity::class.java))
            finish()
        }
        confirmCreateAccountBtn.setOnClickListener {
            val email = inputMailText.text.toString().trim { it <= ' ' }
            val password = inputPasscodeText.text.toString().trim { it <= ' ' }
            val userName = inputUsernameText.text.toString().trim { it <= ' ' }

            // Checks run email, then username, then password, stopping at the first failure.
            // Values are trimmed first, so a username of only spaces counts as empty.
            if (TextUtils.isEmpty(email)){
                inputMailText.error = "Please input E-mail"
                return@setOnClickListener
            }else if (TextUtils.isEmpty(userName)){
                inputUsernameText.error = "Please input Username"
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(password)){
                inputPasscodeText.error = "Please input Password"
                return@setOnClickListener
            }else if (password.length < 6){
                inputPasscodeText.error = "Password must be 6+ characters"
                return@setOnClickListener
            }

            if (Utils.hasActiveNetworkConnection(activity)){
                loadingProgressDialog!!.startAlertDialog()
                // On success Firebase signs the new account in, which is why currentUser below is
                // the user just created.
                firebaseAuth!!.createUserWithEmailAndPassword(email, password).addOnCompleteListener { task ->
                    loadingProgressDialog!!.dismissDialog()
                    if (task.isSuccessful){

                        // The third constructor argument is an empty string at creation.
                        val user = User(userName, email, "")

                        // The profile is keyed by the new account's uid, so it is tied to that
                        // login.
                        FirebaseDatabase.getInstance("https://todo-app-database.example/")
                            .getReference("Users")
                            .child(FirebaseAuth.getInstance().currentUser!!.uid)
                            .setValue(user)
                            .addOnCompleteListener {saveTask ->
                                // The main screen opens once the profile is stored; a failed write
                                // shows its error here.
                                if (saveTask.isSuccessful){
                                    Utils.customToast(activity, "User Created", resources.getColor(R.color.tint_color), R.drawable.ic_add )
                                    startActivity(Intent(activity, MainActivity::class.java))
                                    finish()
                                }else{
                                    Utils.customToast(activity, saveTask.exception!!.message!!, resources.getColor(R.color.tint_color), R.drawable.ic_add )
                                }
                            }
                    }else{
                        // On failure the user stays on this screen with the form intact, so they
                        // can correct it and retry.
                        loadingProgressDialog!!.dismissDialog()
                        Utils.customToast(activity, task.exception!!.message!!, resources.getColor(R.color.tint_color), R.drawable.ic_add )
                    }
                }
            }else{
                Utils.customToast(activity, "No network connection", resources.getColor(R.color.tint_color), R.drawable.ic_add )
                return@setOnClickListener
            }

        }

        signInBtn.setOnClickListener {
            // Finishing sign-up means the two screens replace each other rather than stacking.
            startActivity(Intent(activity.applicationContext, SigninActivity::class.java))
            finish()
        }
    }
}
