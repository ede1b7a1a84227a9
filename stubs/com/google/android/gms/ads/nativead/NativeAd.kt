// Stand-in for the Google Mobile Ads SDK's native ads (an ad service, not rebuilt here): no native
// ad is ever loaded.
package com.google.android.gms.ads.nativead

abstract class NativeAd {
    abstract val headline: String?

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
