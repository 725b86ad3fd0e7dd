// Stand-in for the ads library's public types that the game's bridge uses.
package com.cleversolutions.ads

/** Ids are ordinals; the mask bit of a type is 1 shl ordinal. */
enum class AdType { Banner, Interstitial, Rewarded, Native }

enum class AdPosition { TopLeft, TopCenter, TopRight, Center, BottomLeft, BottomCenter, BottomRight, Undefined }

interface AdCallback {
    fun onShown(ad: AdStatusHandler)
    fun onShowFailed(message: String)
    fun onClicked()
    fun onComplete()
    fun onClosed()
}

interface AdLoadCallback {
    fun onAdLoaded(type: AdType)
    fun onAdFailedToLoad(type: AdType, error: String?)
}

/** One network of the mediation. */
interface AdStatusHandler {
    fun getAdType(): AdType
    fun getIdentifier(): String
    fun toggleIgnoreMode()
}

interface AdStatusListener {
    fun onAdStatusChanged(status: AdStatusHandler)
}

interface OnInitializationListener {
    fun onInitialization(success: Boolean, error: String?)
}

/** What the full-screen placeholder shows in place of its own text and link. */
class LastPageAdContent(
    var headline: String = "",
    var adText: String = "",
    var destinationURL: String = ""
)
