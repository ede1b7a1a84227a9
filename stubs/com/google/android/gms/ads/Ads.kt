// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): the few classes that
// AdController calls. Every request answers "no ad".
package com.google.android.gms.ads

import android.content.Context
import android.view.View
import com.google.android.gms.ads.nativead.NativeAd

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class AdSize private constructor(val width: Int, val height: Int) {
    companion object {
        @JvmField val BANNER = AdSize(320, 50)
    }
}

class LoadAdError(val code: Int, val message: String)

/** A banner's place; it stays empty, as no ad is ever served. */
class AdView(context: Context) : View(context) {
    var adUnitId: String? = null
    private var adSize: AdSize? = null

    fun setAdSize(adSize: AdSize) {
        this.adSize = adSize
    }

    /**
     * The request is ignored and no callback follows, where the SDK would fetch a banner.
     */
    fun loadAd(request: AdRequest) {}
}

class AdLoader private constructor() {
    fun loadAd(request: AdRequest) {}

    class Builder(context: Context, adUnitId: String) {
        fun forNativeAd(listener: NativeAd.OnNativeAdLoadedListener) = this
        fun build() = AdLoader()
    }
}
