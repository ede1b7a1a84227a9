/*
 * Picks the first screen once, at creation, from FirebaseAuth's current user. It starts that
 * screen and finishes, so the launcher screen is not kept behind it.
 */
package com.dralenor.mytodos.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.auth.FirebaseAuth

/**
 * The launcher: a signed-in user goes on to MainActivity, anyone else to SigninActivity.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (FirebaseAuth.getInstance().currentUser != null) MainActivity::class.java else SigninActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
