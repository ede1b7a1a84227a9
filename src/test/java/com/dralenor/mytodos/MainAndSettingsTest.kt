/*
 * Exercises MainActivity after a fresh sign-up. It covers the bottom bar's four buttons and the
 * pager they drive, the double back press to exit, and the settings page's accent colour,
 * day/night switch, privacy lock and outbound links. Each test signs up with a new email through
 * signUpAndOpenMain, then checks views, stored preferences, resolved theme attributes and the
 * intents the activity starts. The accent and night-mode tests build a second MainActivity and
 * read it back from its controller after each change, because the change re-creates the screen.
 */
package com.dralenor.mytodos

import android.content.Intent
import android.content.pm.ResolveInfo
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.view.MotionEvent
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import com.dralenor.mytodos.activities.MainActivity
import com.dralenor.mytodos.data.Prefs
import com.dralenor.mytodos.fragments.SettingsFragment
import com.dralenor.mytodos.helper.ScrollableViewPager
import com.dralenor.mytodos.helper.ThemeManager
import com.dralenor.mytodos.utils.Utils
import com.zaldaro.switchdn.DayNightSwitch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainAndSettingsTest {
    /**
     * Reads the colour filter now set on a bottom-bar icon; the bar marks the selected button
     * through this filter.
     */
    private fun tint(main: MainActivity, id: Int) = main.findViewById<ImageView>(id).colorFilter

    /**
     * Builds the filter a button should carry, the resolved colour applied with SRC_ATOP, so it
     * can be compared with tint by equality.
     */
    private fun filter(main: MainActivity, color: Int) = PorterDuffColorFilter(ContextCompat.getColor(main, color), PorterDuff.Mode.SRC_ATOP)

    @Test
    fun bottomBarSelectsPagesAndBackTwiceExits() {
        val main = signUpAndOpenMain(uniqueEmail())
        val pager = main.findViewById<ScrollableViewPager>(R.id.viewPager)
        val buttons = listOf(R.id.homeBtn, R.id.completedBtn, R.id.userBtn, R.id.settingsBtn)
        // The buttons are listed in page order, so each button's index is the page it must select;
        // for example the third one, userBtn, must select page 2.
        buttons.forEachIndexed { page, button ->
            main.click(button)
            assertEquals(page, pager.currentItem)
            buttons.forEach {
                // Exactly one button, the one just tapped, carries the accent colour; the other
                // three carry the text colour.
                assertEquals(filter(main, if (it == button) R.color.colorAccent else R.color.text), tint(main, it))
            }
        }
        // A touch-down is offered to the pager; both handlers returning false shows it ignores
        // swipes, so pages change only through the bar.
        val swipe = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 500f, 500f, 0)
        assertFalse(pager.onInterceptTouchEvent(swipe) || pager.onTouchEvent(swipe))

        main.onBackPressed()
        // The first back press only warns with this toast and leaves the activity open.
        assertEquals("Please click BACK again to exit", toast())
        // Waiting 2.1 s lets the warning lapse, so the next press counts as a first press again
        // and does not finish; only the press straight after it does.
        Thread.sleep(2100)
        main.onBackPressed()
        assertFalse(main.isFinishing)
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun accentChoiceIsStoredAndShownAfterTheScreenIsRecreated() {
        val email = uniqueEmail()
        signUpAndOpenMain(email)
        // The controller is kept because picking a colour re-creates the activity, and
        // controller.get() is read again afterwards to reach the current instance.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        controller.get().click(R.id.settingsBtn)
        assertEquals("Default", controller.get().text(R.id.accentColorTxt))
        controller.get().click(R.id.chooseAccentColorBtn)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.redColorBtn).performClick()
        idle()
        val main = controller.get()
        // Red is stored as theme index 1 under the settings fragment's key; 0 is only the fallback
        // used when nothing is stored.
        assertEquals(1, PreferenceManager.getDefaultSharedPreferences(main).getInt(SettingsFragment.THEME_PREF_KEY, 0))
        // The accent attribute now resolves to the red colour, so the stored choice was applied to
        // the re-created activity's theme.
        assertEquals(ContextCompat.getColor(main, R.color.accent_red), Utils.getColorFromAttr(main, R.attr.tint_accent_color_))
        main.click(R.id.settingsBtn)
        assertEquals("Red", main.text(R.id.accentColorTxt))
        main.click(R.id.chooseAccentColorBtn)
        val dialog = ShadowDialog.getLatestDialog()
        // Reopening the chooser and tapping dismiss must close it without making a choice.
        dialog.findViewById<TextView>(R.id.dismissBtn).performClick()
        assertFalse(dialog.isShowing)
    }

    /** Taps the settings page's day/night switch and lets its 450 ms animation end. */
    private fun tapDayNightSwitch(main: MainActivity) {
        main.click(R.id.settingsBtn)
        main.findViewById<DayNightSwitch>(R.id.dayNightSwitch).performClick()
        // Idling the main looper for 500 ms runs past the animation, so any re-creation it
        // triggers has happened before the caller reads the activity.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
    }

    @Test
    fun dayNightSwitchIsRememberedAndPrivacyLockToggles() {
        // A device forgets the screens of a closed app; Robolectric keeps earlier tests' activities
        // registered with AppCompat, which a night-mode change would re-create too.
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }
            .get(null) as MutableCollection<*>).clear()
        signUpAndOpenMain(uniqueEmail())
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().visible()
        tapDayNightSwitch(controller.get())
        val night = controller.get()
        // The mode flag and the resolved text colour must agree; the day colour checked further
        // down is different.
        assertTrue(ThemeManager.getInstance(night)!!.nightMode)
        assertEquals(0xFFEEEEEE.toInt(), Utils.getColorFromAttr(night, R.attr.text_color))
        // A brand-new activity, not a re-creation, still resolves the night text colour, so the
        // choice is stored rather than held only by the earlier screen.
        val restarted = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(0xFFEEEEEE.toInt(), Utils.getColorFromAttr(restarted.get(), R.attr.text_color))
        tapDayNightSwitch(restarted.get())
        val day = restarted.get()
        assertFalse(ThemeManager.getInstance(day)!!.nightMode)
        assertEquals(0xFF212121.toInt(), Utils.getColorFromAttr(day, R.attr.text_color))

        day.click(R.id.settingsBtn)
        // The privacy lock switch shows its state as its text; each tap flips it, and the ON state
        // is also written to Prefs.
        assertEquals("OFF", day.text(R.id.privacyLockSwitch))
        day.click(R.id.privacyLockSwitch)
        assertEquals("ON", day.text(R.id.privacyLockSwitch))
        assertTrue(Prefs(day).toggleOnOffPrivacyLock)
        day.click(R.id.privacyLockSwitch)
        assertEquals("OFF", day.text(R.id.privacyLockSwitch))
    }

    @Test
    fun linksOpenTheStoreAndThePolicy() {
        val main = signUpAndOpenMain(uniqueEmail())
        main.click(R.id.settingsBtn)
        assertEquals("1.0.0", main.text(R.id.version))
        main.click(R.id.shareBtn)
        val chooser = shadowOf(main).nextStartedActivity
        // Share wraps the message in a chooser, and the message inside must end with the app's
        // store details query.
        assertEquals("Share via", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
            .endsWith("details?id=com.dralenor.mytodos"))
        for (button in listOf(R.id.rateBtn, R.id.moreBtn)) {
            // Robolectric starts intents without checking for a handler by default, so the market
            // intent is recorded as it is.
            main.click(button)
            assertEquals("market://details?id=com.dralenor.mytodos", shadowOf(main).nextStartedActivity.dataString)
        }
        main.click(R.id.privacyBtn)
        assertEquals("https://www.todoapp.example/privacy-policy", shadowOf(main).nextStartedActivity.dataString)
        // With no store app, the store's web page opens.
        val web = "https://play.google.com/store/apps/details?id=com.dralenor.mytodos"
        // With activity checking on, starting an intent that nothing resolves fails; only the web
        // address gets a resolver, so the market intent fails and both buttons must fall back to
        // the web page.
        shadowOf(main.application).checkActivities(true)
        shadowOf(main.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(web)), ResolveInfo())
        for (button in listOf(R.id.rateBtn, R.id.moreBtn)) {
            main.click(button)
            assertEquals(web, shadowOf(main).nextStartedActivity.dataString)
        }
    }
}
