/*
 * Drives a cold start the way the launcher does. It resolves the package's launch intent, builds
 * whatever activity that intent names, and checks that a signed-out user is sent on to
 * SigninActivity. It then builds that sign-in screen, draws its window into a PNG under
 * target/screenshots, and checks that the sign-in button exists.
 */
package com.dralenor.mytodos

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.dralenor.mytodos.activities.SigninActivity
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Starts the app as a user does, through the manifest's launcher intent. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest {
    @Test
    fun launcherOpensSignInForSignedOutUser() {
        // The redirect asserted below is only for a signed-out user, so any user an earlier test
        // left signed in is cleared first.
        FirebaseAuth.getInstance().signOut()
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
        assertNotNull(launch)
        // The activity class is looked up by name from the launch intent, so the test follows the
        // manifest's launcher entry instead of naming a class itself.
        val splash = Robolectric.buildActivity(Class.forName(launch!!.component!!.className).asSubclass(android.app.Activity::class.java), launch).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(SigninActivity::class.java.name, next.component!!.className)

        val signin = Robolectric.buildActivity(SigninActivity::class.java, next).setup().visible().get()
        val root = signin.window.decorView
        // A view that is not yet laid out can report a width or height of 0, and createBitmap
        // rejects 0, so each side is raised to at least 1 pixel.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screenshots").mkdirs()
        File("target/screenshots/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertNotNull(signin.findViewById(R.id.confirmSignInBtn))
    }
}
