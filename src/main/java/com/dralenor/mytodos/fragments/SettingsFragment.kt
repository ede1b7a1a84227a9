/*
 * Builds the settings screen. It inflates the layout and applies the stored accent theme index to
 * the host activity. It then wires buttons to sharing, rating, a privacy URL, more apps and the
 * premium screen, and shows a banner ad unless the "purchase" flag in "MyPref" is true. A
 * day/night switch drives ThemeManager's nightMode. An accent dialog stores index 0, 1 or 2 under
 * THEME_PREF_KEY and mirrors the chosen label into "MyPref" as "ButtonText1", which onResume reads
 * back. onCreateView must find the views first, because every later step dereferences them with
 * !!.
 */
package com.dralenor.mytodos.fragments

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import butterknife.ButterKnife
import com.dralenor.mytodos.R
import com.dralenor.mytodos.activities.PremiumActivity
import com.dralenor.mytodos.data.Prefs
import com.dralenor.mytodos.helper.AdController
import com.dralenor.mytodos.helper.ThemeManager
import com.dralenor.mytodos.utils.Utils
import com.zaldaro.switchdn.DayNightSwitch
import com.zaldaro.switchdn.DayNightSwitchAnimListener

class SettingsFragment : Fragment() {

    /**
     * Set in onAttach and again in onCreateView, and handed to AdController when the banner loads.
     */
    private var activity: Activity? = null

    private var version: TextView? = null

    private var shareBtn: LinearLayout? = null

    private var rateBtn: LinearLayout? = null

    private var privacyBtn: LinearLayout? = null

    private var moreBtn: LinearLayout? = null

    private var chooseAccentColorBtn: LinearLayout? = null

    private var removeAdsBtn: LinearLayout? = null

    private var accentColorTxt: TextView? = null

    private var dayNightSwitch: DayNightSwitch? = null

    private var container: LinearLayout? = null

    private var privacyLockSwitch: TextView? = null

    /**
     * Reset to false on every view creation and set true whenever an accent button is picked.
     */
    private var themeChanged = false
    private var accentColorDialog: Dialog? = null
    /**
     * Both this field and sharedPrefs open the default preferences file, one through the fragment
     * context and one through the application context, so they see the same THEME_PREF_KEY value.
     */
    private lateinit var sharedPref: SharedPreferences
    private lateinit var sharedPrefs: SharedPreferences
    private lateinit var prefs: Prefs
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_settings, container, false)
        ButterKnife.bind(this, view)
        activity = getActivity()
        prefs = Prefs(requireContext())
        sharedPrefs = PreferenceManager.getDefaultSharedPreferences(requireActivity().applicationContext)
        // A missing key yields 0, which the label array maps to "Default".
        val theme: Int = sharedPrefs.getInt(THEME_PREF_KEY, 0)
        // Applies the stored theme to the host activity before any settings view is populated.
        ThemeManager.getInstance(requireContext())!!.onActivityCreateSetTheme(requireActivity(), theme)
        themeChanged = false
        sharedPref = PreferenceManager.getDefaultSharedPreferences(requireContext())


        // Order matters: initViews fills the fields that the next four calls dereference with !!,
        // and accentColorChooserDialog creates the dialog that the chooser button later shows.
        initViews(view)
        contentViews()
        lightDarkMode()
        accentColorChooserDialog()
        populatePrivacyLock()
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        activity = context as Activity
    }

    private fun initViews(view: View) {
        version = view.findViewById(R.id.version)
        shareBtn = view.findViewById(R.id.shareBtn)
        rateBtn = view.findViewById(R.id.rateBtn)
        privacyBtn = view.findViewById(R.id.privacyBtn)
        moreBtn = view.findViewById(R.id.moreBtn)
        accentColorTxt = view.findViewById(R.id.accentColorTxt)
        dayNightSwitch = view.findViewById(R.id.dayNightSwitch)
        this.container = view.findViewById(R.id.banner_container)
        privacyLockSwitch = view.findViewById(R.id.privacyLockSwitch)
        chooseAccentColorBtn = view.findViewById(R.id.chooseAccentColorBtn)
        removeAdsBtn = view.findViewById(R.id.removeAdsBtn)
    }

    private fun contentViews() {


        // Reads from "MyPref", the same file that setSharedpreferance writes; a missing flag
        // counts as not purchased, so the banner is shown.
        PremiumActivity.Companion.purchaseValueFromPref =
            preferenceObject.getBoolean("purchase", false)
        if (PremiumActivity.Companion.purchaseValueFromPref == true) {
            container!!.visibility = View.GONE
        } else {
            container!!.visibility = View.VISIBLE
            AdController.loadBannerAd(activity, container!!)
        }

        version!!.text = "1.0.0"
        shareBtn!!.setOnClickListener {
            Utils.shareApp(
                requireActivity(),
                resources.getString(R.string.app_name)
            )
        }
        rateBtn!!.setOnClickListener { Utils.rateApp(requireActivity()) }
        privacyBtn!!.setOnClickListener { Utils.openUrl(requireActivity(), "https://www.todoapp.example/privacy-policy") }
        moreBtn!!.setOnClickListener { Utils.moreApps(requireActivity()) }
        // The dialog is not built yet when this listener is set, but accentColorChooserDialog runs
        // later in the same onCreateView, so it exists before any click can arrive.
        chooseAccentColorBtn!!.setOnClickListener { accentColorDialog!!.show() }
        privacyLockSwitch!!.setOnClickListener { toggleonoffPrivacyLock() }
        removeAdsBtn!!.setOnClickListener { startActivity(Intent(requireActivity(), PremiumActivity::class.java)) }
    }

    /**
     * Flips the persisted flag and then re-renders the label, for example from the off text to the
     * on text.
     */
    private fun toggleonoffPrivacyLock() {
        prefs.toggleOnOffPrivacyLock = !prefs.toggleOnOffPrivacyLock
        populatePrivacyLock()
    }

    private fun populatePrivacyLock() {
        // Shows the string resource matching the current Prefs flag; it runs at view creation and
        // after every toggle.
        if (prefs.toggleOnOffPrivacyLock) {
            privacyLockSwitch!!.text = resources.getString(R.string.on)
        } else {
            privacyLockSwitch!!.text = resources.getString(R.string.off)
        }
    }


    private fun lightDarkMode() {
        dayNightSwitch!!.setDuration(450)
        // Starts the switch in the mode ThemeManager currently reports, so the control matches the
        // screen.
        dayNightSwitch!!.setIsNight(ThemeManager.getInstance(requireActivity())!!.nightMode)
        dayNightSwitch!!.setListener { isNight: Boolean ->
            ThemeManager.getInstance(requireActivity())!!.nightMode = isNight
            ThemeManager.getInstance(requireContext())!!.refreshTheme()
        }
        // All three animation callbacks are empty, so the animation has no side effects here.
        dayNightSwitch!!.setAnimListener(object : DayNightSwitchAnimListener {
            override fun onAnimValueChanged(v: Float) {}
            override fun onAnimStart() {}
            override fun onAnimEnd() {}
        })
    }

    private fun accentColorChooserDialog() {
        accentColorDialog = Dialog(requireActivity())
        accentColorDialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        accentColorDialog!!.setContentView(R.layout.popup_accent_color_chooser_dialog)
        accentColorDialog!!.setCancelable(true)
        val defaultColorBtn: TextView = accentColorDialog!!.findViewById(R.id.defaultColorBtn)
        val redColorBtn: TextView = accentColorDialog!!.findViewById(R.id.redColorBtn)
        val greenColorBtn: TextView = accentColorDialog!!.findViewById(R.id.greenColorBtn)
        val dismissBtn: TextView = accentColorDialog!!.findViewById(R.id.dismissBtn)
        // One editor is shared by all three colour handlers; each handler calls apply after its
        // own putInt.
        val editor: SharedPreferences.Editor = sharedPref.edit()
        // Each time the view is created, the label and the stored "ButtonText1" are set to the
        // accent that THEME_PREF_KEY holds.
        accentColorTxt!!.text = arrayOf("Default", "Red", "Green")[sharedPref.getInt(THEME_PREF_KEY, 0)]
        this.setSharedpreferance("ButtonText1", accentColorTxt!!.text.toString())
        defaultColorBtn.setOnClickListener {
            accentColorDialog!!.dismiss()
            // The index is stored before changeToTheme runs, so a later onCreateView reads the new
            // value at THEME_PREF_KEY.
            editor.putInt(THEME_PREF_KEY, 0)
            editor.apply()
            themeChanged = true

            ThemeManager.getInstance(requireContext())!!.changeToTheme(requireActivity())
            accentColorTxt!!.text = "Default"
            this.setSharedpreferance("ButtonText1", accentColorTxt!!.text.toString())
        }
        redColorBtn.setOnClickListener {
            accentColorDialog!!.dismiss()
            // Red is index 1, matching the label array above.
            editor.putInt(THEME_PREF_KEY, 1)
            editor.apply()
            themeChanged = true
            ThemeManager.getInstance(requireContext())!!.changeToTheme(requireActivity())
            accentColorTxt!!.text = "Red"
            this.setSharedpreferance("ButtonText1", accentColorTxt!!.text.toString())
        }
        greenColorBtn.setOnClickListener {
            accentColorDialog!!.dismiss()
            // Green is index 2, matching the label array above.
            editor.putInt(THEME_PREF_KEY, 2)
            editor.apply()
            themeChanged = true
            ThemeManager.getInstance(requireContext())!!.changeToTheme(requireActivity())
            accentColorTxt!!.text = "Green"
            this.setSharedpreferance("ButtonText1", accentColorTxt!!.text.toString())
        }
        dismissBtn.setOnClickListener { accentColorDialog!!.dismiss() }
        // Builds the dialog now, so the first show only has to display it.
        accentColorDialog!!.create()
    }

    override fun onResume() {
        super.onResume()
        // onCreateView has always written "ButtonText1" before this runs, and apply updates the
        // in-memory preferences at once. The read therefore returns that label rather than null.
        accentColorTxt!!.text = this.getSharedpreferance("ButtonText1")
    }

    /**
     * Writes into "MyPref" through the application context; this is the same file preferenceObject
     * reads.
     */
    private fun setSharedpreferance(key: String, value: String) {
        val sharedPreferences =
            requireActivity().applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putString(key, value)
        editor.apply()
    }

    private fun getSharedpreferance(key: String): String? {
        val sharedPreferences =
            requireActivity().applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
        // Returns null when the key was never written.
        return sharedPreferences.getString(key, null)
    }
    companion object {
        /**
         * Key for the accent index (0 Default, 1 Red, 2 Green) in the default preferences file.
         */
        val THEME_PREF_KEY = "Theme"
    }

    /**
     * Opens "MyPref" on every access. It calls requireActivity, so it throws if the fragment is
     * not attached to an activity.
     */
    private val preferenceObject: SharedPreferences
        get() {
            val pref: SharedPreferences =
                requireActivity().applicationContext.getSharedPreferences("MyPref", Context.MODE_PRIVATE)
            return pref
        }
}
