/*
 * Keeps one ad state for the whole process: adCounter, which showInterAd resets, and at most one
 * loaded interstitial. loadInterAd fills that slot when loading succeeds, and showInterAd empties
 * it, so another load is needed before the next show.
 */
package com.dralenor.mytodos.helper

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Loads and shows the banner, interstitial and native ads. adCounter counts new tasks and back
 * presses; the interstitial shows when it reaches adDisplayCounter.
 */
object AdController {
    private const val BANNER_AD_UNIT = "banner"
    private const val INTERSTITIAL_AD_UNIT = "interstitial"
    private const val NATIVE_AD_UNIT = "native"

    var adCounter = 0
    var adDisplayCounter = 3
    private var interstitialAd: InterstitialAd? = null

    /**
     * A null context returns before anything is added; clearing the container first keeps a single
     * banner when this is called again.
     */
    fun loadBannerAd(context: Context?, container: LinearLayout) {
        val adView = AdView(context ?: return)
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = BANNER_AD_UNIT
        container.removeAllViews()
        container.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    fun loadInterAd(context: Context) {
        InterstitialAd.load(context, INTERSTITIAL_AD_UNIT, AdRequest.Builder().build(), object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                // Replaces any earlier ad; a failed load clears the slot, so showInterAd then
                // shows nothing.
                interstitialAd = ad
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                interstitialAd = null
            }
        })
    }

    /**
     * Shows the loaded interstitial, if any, then carries on: starts intent when one is given. The
     * count starts again.
     */
    fun showInterAd(activity: Activity?, intent: Intent?, requestCode: Int) {
        // The reset comes first, even when activity is null and nothing else runs.
        adCounter = 0
        if (activity == null) return
        // The intent starts right after show is called, without waiting for the ad to close; with
        // no ad loaded only the intent starts.
        interstitialAd?.show(activity)
        interstitialAd = null
        if (intent != null) activity.startActivityForResult(intent, requestCode)
    }

    fun loadNativeAd(activity: Activity?, frameLayout: FrameLayout?) {
        if (activity == null || frameLayout == null) return
        AdLoader.Builder(activity, NATIVE_AD_UNIT)
            .forNativeAd { nativeAd ->
                val headline = TextView(activity)
                headline.text = nativeAd.headline
                // Each loaded native ad replaces the frame's content with a text view of its
                // headline.
                frameLayout.removeAllViews()
                frameLayout.addView(headline)
            }
            .build()
            .loadAd(AdRequest.Builder().build())
    }
}
