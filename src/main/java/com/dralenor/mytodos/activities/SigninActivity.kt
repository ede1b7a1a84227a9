/*
 * Runs the email/password sign-in screen and a password-reset popup against Firebase
 * Authentication. onCreate applies the saved theme, inflates the layout, then wires the fields,
 * the buttons and the reusable reset dialog in that order. The views and both dialogs are held in
 * lateinit fields that the click handlers read later. A sign-in click trims and checks the inputs,
 * checks the network and shows a loading dialog. On success it opens MainActivity and closes this
 * screen, while the reset popup sends a reset email through beginPasswordRecovery with its own
 * loading dialog.
 */
package com.dralenor.mytodos.activities

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.text.TextUtils
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.auth.FirebaseAuth
import com.dralenor.mytodos.R
import com.dralenor.mytodos.dialogs.LoadingProgressDialog
import com.dralenor.mytodos.fragments.SettingsFragment
import com.dralenor.mytodos.helper.ThemeManager
import com.dralenor.mytodos.utils.Utils

class SigninActivity : AppCompatActivity() {
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var loadingProgressDialog : LoadingProgressDialog
    private lateinit var confirmSignInBtn : FloatingActionButton
    private lateinit var inputMailText : EditText
    private lateinit var inputPasscodeText : EditText
    private lateinit var activity : Activity
    private lateinit var createAccountBtn : TextView
    private lateinit var forgotPasscodeBtn : TextView
    /**
     * Built once in onCreate and reused on every forgot-password tap, so text typed into its field
     * is still there the next time it opens.
     */
    private lateinit var recoverPassDialog: Dialog


    override fun onCreate(savedInstanceState: Bundle?) {
        // setting Current Theme in RunTime
        val mSharedPreference= PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // A missing preference falls back to 0. This runs before super.onCreate and
        // setContentView, so any theme ThemeManager applies is already in place when the layout is
        // inflated.
        val theme = mSharedPreference.getInt(SettingsFragment.THEME_PREF_KEY, 0)
        ThemeManager.getInstance(this)!!.onActivityCreateSetTheme(this, theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)


        activity = this
        //Firebase Auth
        firebaseAuth = FirebaseAuth.getInstance()

        // LoadingDialog
        loadingProgressDialog = LoadingProgressDialog(activity)

        initViews()
        contentViews()
        // Running after contentViews is fine, because the forgot-password handler only reads
        // recoverPassDialog when tapped, and by then this call has assigned it.
        recoverPasswordDialog()
    }

    private fun initViews(){
        inputMailText = findViewById(R.id.inputMailText)
        inputPasscodeText = findViewById(R.id.inputPasscodeText)
        forgotPasscodeBtn = findViewById(R.id.forgotPasscodeBtn)
        confirmSignInBtn =  findViewById(R.id.confirmSignInBtn)
        createAccountBtn = findViewById(R.id.createAccountBtn)
    }

    private fun contentViews(){
        confirmSignInBtn.setOnClickListener {
            val email = inputMailText.text.toString().trim { it <= ' ' }
            val password = inputPasscodeText.text.toString().trim { it <= ' ' }

            // Checks stop at the first problem, so each tap shows at most one field error, and a
            // 5-character password such as "abc12" is caught by the length rule.
            if (TextUtils.isEmpty(email)){
                inputMailText.error = "Please input E-mail"
                return@setOnClickListener
            }
            if (TextUtils.isEmpty(password)){
                inputPasscodeText.error = "Please input Password"
                return@setOnClickListener
            }else if (password.length < 6){
                inputPasscodeText.error = "Password must be 6+ characters"
                return@setOnClickListener
            }

            // When offline, no request is sent and no loading dialog opens.
            if (Utils.hasActiveNetworkConnection(activity)){
                loadingProgressDialog.startAlertDialog()
                // The loading dialog stays up until this listener runs, and both branches dismiss
                // it.
                firebaseAuth.signInWithEmailAndPassword(email, password).addOnCompleteListener {task ->
                    if (task.isSuccessful){
                        loadingProgressDialog.dismissDialog()
                        Utils.customToast(activity, "Successful login", resources.getColor(R.color.tint_color), R.drawable.ic_add )
                        startActivity(Intent(activity, MainActivity::class.java))
                        // Finishing removes the sign-in screen, so Back from MainActivity does not
                        // return here.
                        finish()
                    }else {
                        // A failed task is assumed to carry an exception with a message, and that
                        // text is shown as it is.
                        Utils.customToast(activity, task.exception!!.message!!, resources.getColor(R.color.tint_color), R.drawable.ic_add )
                        loadingProgressDialog.dismissDialog()
                    }
                }
            }else{
                Utils.customToast(activity, "No network connection", resources.getColor(R.color.tint_color), R.drawable.ic_add )
                return@setOnClickListener
            }
        }

        createAccountBtn.setOnClickListener {
            startActivity(Intent(activity, SignupActivity::class.java))
            // Sign-in is finished, so it is not kept underneath the sign-up screen.
            finish()
        }

        forgotPasscodeBtn.setOnClickListener {
            recoverPassDialog.show()
        }
    }

    private fun recoverPasswordDialog() {
        recoverPassDialog = Dialog(this)
        // The transparent window background lets the popup layout's own shape show instead of the
        // default dialog frame.
        recoverPassDialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        recoverPassDialog.setContentView(R.layout.popup_recover_password_dialog)
        recoverPassDialog.setCancelable(true)
        val recoverBtn = recoverPassDialog.findViewById<TextView>(R.id.recoverBtn)
        val dismissBtn = recoverPassDialog.findViewById<TextView>(R.id.dismissBtn)
        // This local name shadows the sign-in email field and refers to the popup's own input.
        val inputMailText = recoverPassDialog.findViewById<EditText>(R.id.inputTextMailRe)
        inputMailText.inputType = InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        inputMailText.minEms = 17
        // This is a separate loading dialog from the sign-in one, handed to beginPasswordRecovery,
        // which dismisses it when the reset request ends.
        val loadingDialog = LoadingProgressDialog(this)

        recoverBtn.setOnClickListener {
            val email = inputMailText.text.toString().trim { it <= ' ' }
            // An empty email gets a toast rather than a field error, and the popup stays open.
            if (TextUtils.isEmpty(email)){
                Utils.customToast(this, "Please input your E-mail", resources.getColor(R.color.tint_color), R.drawable.ic_add )
                return@setOnClickListener
            }
            if (Utils.hasActiveNetworkConnection(this)){
                loadingDialog.startAlertDialog()
                beginPasswordRecovery(email, loadingDialog)
            }else{
                Utils.customToast(this, "No network connection", resources.getColor(R.color.tint_color), R.drawable.ic_add )
                return@setOnClickListener
            }
        }

        dismissBtn.setOnClickListener {
            recoverPassDialog.dismiss()
        }
        
        // create builds the dialog's window now without showing it. show is called later by the
        // forgot-password button.
        recoverPassDialog.create()
    }

    /**
     * A failed task triggers both listeners. The completion listener ignores it because
     * isSuccessful is false, and the failure listener shows the message and dismisses the loading
     * dialog; a successful one is dismissed by the completion listener.
     */
    private fun beginPasswordRecovery(email:String, dialog : LoadingProgressDialog){
        // Nothing here closes the popup itself, so it stays open after the email is sent or the
        // request fails.
        firebaseAuth.sendPasswordResetEmail(email)
            .addOnCompleteListener {task ->
                if (task.isSuccessful){
                    Utils.customToast(this, "Please check your Mail. A link has been sent", resources.getColor(R.color.tint_color), R.drawable.ic_add )
                    dialog.dismissDialog()
                }

            }.addOnFailureListener {
                Utils.customToast(this, it.message!!, resources.getColor(R.color.tint_color), R.drawable.ic_add )
                dialog.dismissDialog()
            }
    }
}
