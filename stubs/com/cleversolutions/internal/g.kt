// Stand-in for the ads library's settings object, which the library names g.
@file:Suppress("ClassName")

package com.cleversolutions.internal

import android.os.SystemClock
import android.util.Log

class g {
    private var testDeviceIDs: Set<String> = emptySet()
    var analyticsCollectionEnabled = false
    var consent: Boolean? = null
    var doNotSell: Boolean? = null
    var isTaggedForChildren: Boolean? = null
    var mutedAdSounds = false
    var debugMode = false
    var bannerRefreshInterval = 30

    /** 0 FastestRequests, 1 FastRequests, 2 Optimal, 3 HighPerformance, 4 HighestPerformance, 5 Manual. */
    var loadingMode = 2
        set(value) {
            require(value in 0..5) { "Unknown loading mode: $value" }
            field = value
        }

    var pluginName: String? = null
        private set
    var pluginVersion: String? = null
        private set

    /** Seconds that must pass after an interstitial before the next one shows. */
    internal var interstitialInterval = 0
    internal var lastInterstitialTime = 0L
    internal var allowInterInsteadOfRewarded = false

    fun setTestDeviceIDs(ids: Set<String>) {
        testDeviceIDs = ids
    }

    fun setInterstitialInterval(seconds: Int) {
        interstitialInterval = seconds
    }

    fun restartInterstitialInterval() {
        lastInterstitialTime = SystemClock.elapsedRealtime()
    }

    fun setAllowInterstitialAdsWhenVideoCostAreLower(allow: Boolean) {
        allowInterInsteadOfRewarded = allow
    }

    fun setPluginPlatform(name: String?, version: String?) {
        pluginName = name
        pluginVersion = version
    }

    /** Called once the plugin platform is set: reports it in the debug log. */
    fun b() {
        if (debugMode) Log.d("CAS", "Plugin platform: $pluginName $pluginVersion")
    }
}
