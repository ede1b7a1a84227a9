/*
 * Shows the app's main screen: a pager with four pages and a bottom bar of four icons that select
 * them. The selected icon is tinted with the accent color and the other three with the text color.
 * onCreate first applies the stored theme, then records a completed task if the launching intent
 * carries one, then finds the views and wires up the pager and the buttons. Views must be looked
 * up before contentViews runs, because every later step dereferences them with !!. Leaving the
 * screen takes two back presses within two seconds.
 */
package com.dralenor.mytodos.activities

import android.app.Activity
import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager

import com.dralenor.mytodos.R
import com.dralenor.mytodos.adapters.FragmentsPagerAdapter
import com.dralenor.mytodos.fragments.SettingsFragment
import com.dralenor.mytodos.helper.ScrollableViewPager
import com.dralenor.mytodos.helper.ThemeManager
import com.dralenor.mytodos.models.TaskDatabase
import com.dralenor.mytodos.utils.Utils

class MainActivity : AppCompatActivity() {

    private var container: LinearLayout? = null
    private var viewPager: ScrollableViewPager? = null
    private var fragmentsPagerAdapter: FragmentsPagerAdapter? = null
    private var homeBtn: ImageView? = null
    private var completedBtn: ImageView? = null
    private var userBtn: ImageView? = null
    private var settingsBtn: ImageView? = null
    private var activity: Activity? = null
    /**
     * Wall-clock milliseconds of the most recent back press. The starting value of zero makes the
     * first press only show the toast.
     */
    private var backPressedTime: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set up theme
        val preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        // Index of the stored theme. It falls back to 0 when no theme preference has been saved.
        val theme = preferences.getInt(SettingsFragment.THEME_PREF_KEY, 0)
        val themeManager = ThemeManager.getInstance(this)!!
        // The theme is applied before super.onCreate and setContentView so that the layout
        // inflated below resolves its attributes against it, including the colors later used for
        // the icon tints.
        themeManager.onActivityCreateSetTheme(this, theme)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        activity = this
        // A task completed from its reminder is recorded once; a re-created activity has a saved state.
        if (savedInstanceState == null && intent.hasExtra(SendToCompleteActivity.TITLE)) {
            TaskDatabase(this).insertCompleted(intent.getStringExtra(SendToCompleteActivity.TITLE),
                intent.getStringExtra(SendToCompleteActivity.TIME))
        }

        // The order matters: initViews fills the view fields that contentViews and
        // bottomNavBarIconsTint dereference with !!.
        initViews()
        contentViews()
    }

    private fun initViews() {
        viewPager = findViewById(R.id.viewPager)
        container = findViewById(R.id.banner_container)
        homeBtn = findViewById(R.id.homeBtn)
        completedBtn = findViewById(R.id.completedBtn)
        userBtn = findViewById(R.id.userBtn)
        settingsBtn = findViewById(R.id.settingsBtn)
    }

    private fun contentViews() {
        fragmentsPagerAdapter = FragmentsPagerAdapter(this, supportFragmentManager)
        viewPager!!.adapter = fragmentsPagerAdapter
        viewPager!!.setCanScroll(false)
        viewPager!!.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Maps pages to icons: 0 is home, 1 is completed, 2 is user and 3 is settings. Any
            // other position leaves the tints unchanged. The click listeners in
            // bottomNavBarIconsTint repeat this same mapping, so a change to the page order must
            // be made in both places.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        homeBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.tint_accent_color_))
                        completedBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                        userBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                        settingsBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                    }
                    1 -> {
                        completedBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.tint_accent_color_))
                        homeBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                        userBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                        settingsBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                    }
                    2 -> {
                        userBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.tint_accent_color_))
                        completedBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                        homeBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                        settingsBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                    }
                    3 -> {
                        settingsBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.tint_accent_color_))
                        completedBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                        userBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                        homeBtn!!.setColorFilter(Utils.getColorFromAttr(this@MainActivity, R.attr.text_color))
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {

            }
        })
        // Only attaches the click listeners. No tint is applied here for the page shown at
        // startup.
        bottomNavBarIconsTint()
    }

    private fun bottomNavBarIconsTint() {
        homeBtn!!.setOnClickListener {
            // Setting currentItem fires onPageSelected only when the page actually changes. The
            // listener therefore tints the icons directly as well, which also covers a tap on the
            // icon that is already selected.
            viewPager!!.currentItem = 0
            homeBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.tint_accent_color_))
            completedBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
            userBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
            settingsBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
        }
        completedBtn!!.setOnClickListener {
            viewPager!!.currentItem = 1
            completedBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.tint_accent_color_))
            homeBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
            userBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
            settingsBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
        }
        userBtn!!.setOnClickListener {
            viewPager!!.currentItem = 2
            userBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.tint_accent_color_))
            completedBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
            homeBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
            settingsBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
        }
        settingsBtn!!.setOnClickListener {
            viewPager!!.currentItem = 3
            settingsBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.tint_accent_color_))
            completedBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
            userBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
            homeBtn!!.setColorFilter(Utils.getColorFromAttr(this, R.attr.text_color))
        }
    }

    override fun onBackPressed() {
        // Exits only if the previous press was less than 2000 ms ago. Example: a press at t=10000
        // shows the toast and stores 10000. A press at 11500 passes the check, because 12000 >
        // 11500, and the screen exits. A press at 12500 instead would fail the check, show the
        // toast again and store 12500.
        if (backPressedTime + 2000 > System.currentTimeMillis()) {
            super.onBackPressed()
            finish()
        } else {
            Toast.makeText(applicationContext, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
        }
        // The timestamp is updated on every press, whether or not the screen exits. Each toast
        // therefore starts a fresh two-second window.
        backPressedTime = System.currentTimeMillis()
    }
}
