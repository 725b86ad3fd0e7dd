/*
 * Exposes ad SDK settings as static methods (via @JvmStatic), and most of them forward straight to
 * CAS.settings. Three settings (consent, do-not-sell and tagged audience) are exchanged as
 * integers 0, 1 or 2. The private toTriState and toInt helpers convert these to and from a
 * nullable Boolean, where null means undefined. applySettings parses a JSON string into InitInfo
 * and writes its fields onto CAS.settings inside a block posted to CASHandler. Parse and setter
 * errors there, and in setLoadingMode, are logged rather than thrown.
 */
package com.cleversolutions.ads.platforms

import android.util.Log
import androidx.annotation.Keep
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.google.gson.Gson
import java.util.HashSet

@Deprecated("This API has been moved to a separate library and will be removed in the future.")
@Keep
object CASBridgeSettings {
    @JvmStatic
    fun getSDKVersion(): String {
        return CAS.getSDKVersion()
    }

    @JvmStatic
    fun setTestDeviceIds(testDeviceIds: List<String>) {
        // Copies the list into a HashSet, so duplicate IDs collapse to a single entry.
        CAS.settings.setTestDeviceIDs(HashSet(testDeviceIds))
    }

    @Deprecated("Not used")
    @JvmStatic
    fun setContentRating(contentRating: Int) {
        // Not used
    }

    @Deprecated("Not used")
    @JvmStatic
    fun getContentRating(): Int {
        return 0
    }

    @JvmStatic
    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        CAS.settings.analyticsCollectionEnabled = enabled
    }

    @JvmStatic
    fun getAnalyticsCollectionEnabled(): Boolean {
        return CAS.settings.analyticsCollectionEnabled
    }

    /**
     * @param status 0-Undefined,1-Allow,2-Deny
     */
    @JvmStatic
    fun setUserConsentStatus(status: Int) {
        // Any value other than 1 or 2, such as 0 or 7, becomes null, which is read back as 0.
        CAS.settings.consent = status.toTriState()
    }

    /**
     * @return 0-Undefined,1-Allow,2-Deny
     */
    @JvmStatic
    fun getUserConsentStatus(): Int {
        return CAS.settings.consent.toInt()
    }

    @JvmStatic
    fun setConsent(consent: Boolean) {
        // This overload can only write a definite value; clearing consent back to undefined needs
        // setUserConsentStatus(0).
        CAS.settings.consent = consent
    }

    @JvmStatic
    fun getConsent(): Boolean {
        // An undefined (null) consent reads as false here, the same as an explicit deny.
        return CAS.settings.consent == true
    }

    /**
     * Set Do Not Sell status
     * @param doNotSellStatus 0-Undefined,1-Do not sell,2-Sell allowed
     */
    @JvmStatic
    fun setDoNotSellStatus(doNotSellStatus: Int) {
        // Here 1 means do-not-sell, so toTriState(1) stores doNotSell = true and toTriState(2)
        // stores false.
        CAS.settings.doNotSell = doNotSellStatus.toTriState()
    }

    /**
     * @return 0-Undefined,1-Do not sell,2-Sell allowed
     */
    @JvmStatic
    fun getDoNotSellStatus(): Int {
        return CAS.settings.doNotSell.toInt()
    }

    @Deprecated("Use doNotSellStatus instead")
    @JvmStatic
    fun setDoNotSell(doNotSell: Boolean) {
        CAS.settings.doNotSell = doNotSell
    }

    /**
     * @param value 0-Undefined,1-Child,2-NonChild
     */
    @JvmStatic
    fun setTaggedAudience(value: Int) {
        // For example, 1 stores isTaggedForChildren = true and 2 stores false.
        CAS.settings.isTaggedForChildren = value.toTriState()
    }

    /**
     * @return 0-Undefined,1-Child,2-NonChild
     */
    @JvmStatic
    fun getTaggedAudience(): Int {
        return CAS.settings.isTaggedForChildren.toInt()
    }

    @Deprecated("Use taggedAudience instead.")
    @JvmStatic
    fun setTaggedForChildren(isTaggedForChildren: Boolean) {
        CAS.settings.isTaggedForChildren = isTaggedForChildren
    }

    @Deprecated("Use taggedAudience instead.")
    @JvmStatic
    fun getTaggedForChildren(): Boolean {
        // Undefined reads as false, so callers cannot tell it apart from NonChild through this
        // getter.
        return CAS.settings.isTaggedForChildren == true
    }

    @JvmStatic
    fun setMutedAdSounds(muteAdSounds: Boolean) {
        CAS.settings.mutedAdSounds = muteAdSounds
    }

    @JvmStatic
    fun getMutedAdSounds(): Boolean {
        return CAS.settings.mutedAdSounds
    }

    @JvmStatic
    fun setNativeDebug(enable: Boolean) {
        CAS.settings.debugMode = enable
    }

    @JvmStatic
    fun getNativeDebug(): Boolean {
        return CAS.settings.debugMode
    }

    /**
     * Set custom interstitial interval
     */
    @JvmStatic
    fun setInterstitialInterval(seconds: Int) {
        CAS.settings.setInterstitialInterval(seconds)
    }

    @JvmStatic
    fun restartInterstitialInterval() {
        CAS.settings.restartInterstitialInterval()
    }

    @JvmStatic
    fun allowInterInsteadOfRewarded(allow: Boolean) {
        CAS.settings.setAllowInterstitialAdsWhenVideoCostAreLower(allow)
    }

    @JvmStatic
    fun setRefreshBannerDelay(delay: Int) {
        CAS.settings.bannerRefreshInterval = delay
    }

    @JvmStatic
    fun getRefreshBannerDelay(): Int {
        return CAS.settings.bannerRefreshInterval
    }

    @JvmStatic
    fun getLoadingMode(): Int {
        return CAS.settings.loadingMode
    }

    @JvmStatic
    fun setLoadingMode(value: Int) {
        try {
            // A Throwable from the setter is logged and swallowed, so callers, including
            // applySettings, never see it.
            CAS.settings.loadingMode = value
        } catch (e: Throwable) {
            Log.e("CAS", "Catched ", e)
        }
    }

    /**
     * Set platform name and version of the plugin
     * @param name Name of your platform exp. Unity
     * @param version Semantic version of your platform plugin
     */
    @JvmStatic
    fun setPluginPlatformName(name: String, version: String) {
        CAS.settings.setPluginPlatform(name, version)
    }

    @JvmStatic
    fun applySettings(json: String) {
        // The writes happen inside the posted block, not on the calling path.
        CASHandler.post {
            try {
                val info = Gson().fromJson(json, InitInfo::class.java)
                val settings = CAS.settings
                // analytics, debugMode and muted are always overwritten, unlike the guarded fields
                // below.
                settings.analyticsCollectionEnabled = info.analytics
                settings.debugMode = info.debugMode
                // 0 or a negative value leaves the current setting untouched. 1 sets true, and any
                // other positive value sets false.
                if (info.childrenTagged > 0)
                    settings.isTaggedForChildren = info.childrenTagged == 1
                // Same rule as childrenTagged: only a positive value overwrites, and 1 means true.
                if (info.ccpa > 0)
                    settings.doNotSell = info.ccpa == 1
                settings.mutedAdSounds = info.muted
                // For example, bannerRefresh 0 or -1 keeps the current interval, while 30 sets it
                // to 30.
                if (info.bannerRefresh > 0) settings.bannerRefreshInterval = info.bannerRefresh
                // Goes through setLoadingMode, whose own catch logs a rejected mode instead of
                // this outer one.
                setLoadingMode(info.loadingMode)
            } catch (e: Throwable) {
                // Settings written before a failing step stay applied; only the remaining writes
                // are skipped.
                Log.e("CAS", "Catched ", e)
            }
        }
    }

    // 1 -> true, 2 -> false, anything else -> undefined
    private fun Int.toTriState(): Boolean? = when (this) {
        1 -> true
        2 -> false
        else -> null
    }

    // true -> 1, false -> 2, undefined -> 0
    private fun Boolean?.toInt(): Int = when (this) {
        true -> 1
        false -> 2
        else -> 0
    }

    /**
     * The defaults matter to applySettings: a bannerRefresh of -1 fails its > 0 check, and a
     * childrenTagged or ccpa of 0 leaves those settings untouched.
     */
    @Keep
    private class InitInfo (
        var analytics: Boolean = false,
        var debugMode: Boolean = false,
        var loadingMode: Int = 2,
        var childrenTagged: Int = 0,
        var ccpa: Int = 0,
        var muted: Boolean = false,
        var bannerRefresh: Int = -1
    )

}
