/*
 * Connects a cross-platform plugin layer to the mediation manager by turning plain ints, strings
 * and JSON from the caller into ad types, banner sizes and positions, then forwarding them to the
 * manager returned by CAS.initialize. Every constructor ends in the four-argument one, which
 * initializes the manager, creates one banner view and registers the bridge in a shared map keyed
 * by manager id. The InitInfo constructor then applies plugin, position and size settings. Banner
 * show and hide are posted to the main thread as one cancellable job, so a newer request replaces
 * a pending one. Manager status changes are serialized to JSON and passed to bridge listeners, and
 * freeManager tears down subscriptions, disables ad types and removes the bridge from the map.
 */
package com.cleversolutions.ads.platforms

import android.annotation.SuppressLint
import android.app.Activity
import android.util.Log
import android.view.View
import android.view.ViewGroup
import androidx.annotation.Keep
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.basement.CASJob
import com.cleversolutions.internal.g
import com.cleversolutions.internal.CASLog
import com.google.gson.Gson

/**
 * This API has been moved to a separate library and will be removed in the future.
 */
@Deprecated("This API has been moved to a separate library and will be removed in the future.")
@Keep
class CASBridge : AdStatusListener {

    /**
     * Used to initialize the manager and banner, to convert banner sizes to pixels and to host the
     * banner view through addContentView.
     */
    val activity: Activity
    private val manager: MediationManager
    /**
     * Listeners registered with the bridge. The bridge subscribes itself to the manager only while
     * this list has at least one entry.
     */
    private val statusChangeListeners = CASEvent<CASBridgeStatusListener>()

    /**
     * Last size requested through the bridge. It is compared before calling manager.setBannerSize,
     * so a repeated request for the current size is not sent again.
     */
    private var bannerActiveSize: AdSize
    /**
     * Pending main-thread show or hide job. Each new show or hide cancels it first, so only the
     * latest request takes effect.
     */
    private var visibleToggleJob: CASJob? = null
    private var banner: CASBannerView
    /**
     * Set after the first show adds the banner to the activity content. Later shows only change
     * visibility instead of adding the view again.
     */
    private var bannerAttached = false

    private var bannerListener: AdCallback? = null
    private var interstitialListener: AdCallback? = null
    private var rewardedListener: AdCallback? = null

    /**
     * Demo mode is on only when info.demoMode is exactly 1. A position index outside
     * AdPosition.values() is ignored, so the banner keeps BottomCenter. The size goes through
     * setBannerSize's pair mapping, so the default 320x50 resolves to AdSize.BANNER.
     */
    constructor(activity: Activity, info: InitInfo) :
            this(activity, info.appID, info.adTypes, info.demoMode == 1, null) {
        val settings = CAS.settings
        settings.setPluginPlatform(info.pluginName, info.pluginVersion)
        (settings as g).b()
        if (info.bPosition > -1 && info.bPosition < adPositions.size) {
            banner.setPosition(adPositions[info.bPosition])
        }
        setBannerSize(info.bSizeW, info.bSizeH)
    }

    /**
     * JSON that fails to parse is logged and replaced by a default InitInfo: adTypes 15, no app
     * id, demo off, bottom center and 320x50.
     */
    constructor(activity: Activity, json: String) : this(
        activity,
        parseInitInfo(json)
    )

    constructor (
        activity: Activity,
        appID: String?, adTypes: Int,
        pluginName: String?,
        pluginVersion: String?,
        demoMode: Int
    ) : this(activity, InitInfo(appID, adTypes, pluginName, pluginVersion, demoMode))

    /**
     * All other constructors end here. The bridge is stored in cacheManagers under the manager id,
     * and a later bridge with the same id replaces the earlier entry.
     */
    @SuppressLint("MissingPermission")
    constructor(activity: Activity, appID: String?, adTypes: Int, demoMode: Boolean, onInit: OnInitializationListener?) {
        this.activity = activity
        manager = CAS.initialize(activity, appID, adTypes, demoMode, onInit)
        banner = CASBannerView(activity, manager, AdPosition.BottomCenter)
        bannerActiveSize = manager.getBannerSize()
        cacheManagers[manager.getManagerID()] = this
    }

    /**
     * Type ids are AdType ordinals. An out-of-range id is logged by toAdType and ignored.
     */
    fun loadAd(typeId: Int) {
        val type = toAdType(typeId, "loadAd")
        if (type != null) manager.loadAd(type)
    }

    /**
     * An unknown type id returns false instead of throwing.
     */
    fun isAdReady(typeId: Int): Boolean {
        val type = toAdType(typeId, "isAdReade")
        return if (type == null) false else manager.isAdReady(type)
    }

    /**
     * Banner display is posted to the main thread. Interstitial and rewarded ads are shown with
     * the callback last stored by show or setListeners, and any other id does nothing.
     */
    fun showAd(typeId: Int) {
        when (typeId) {
            AdType.Banner.ordinal -> {
                visibleToggleJob?.cancel()
                visibleToggleJob = CASHandler.main(ShowBannerAction())
            }
            AdType.Interstitial.ordinal -> manager.show(AdType.Interstitial, interstitialListener)
            AdType.Rewarded.ordinal -> manager.show(AdType.Rewarded, rewardedListener)
        }
    }

    /**
     * The listener is stored before showing, so it replaces any callback set through setListeners.
     * An unknown id is logged, but showAd is still called, where it has no effect.
     */
    fun show(typeId: Int, listener: AdCallback?) {
        when (typeId) {
            AdType.Banner.ordinal -> bannerListener = listener
            AdType.Interstitial.ordinal -> interstitialListener = listener
            AdType.Rewarded.ordinal -> rewardedListener = listener
            else -> Log.w(
                "CAS",
                "Framework bridge call load ad for unknown type id: $typeId"
            )
        }
        showAd(typeId)
    }

    @get:Deprecated("")
    val enabledAdTypes: Int
        get() = manager.getEnabledAdTypes()

    /**
     * Hiding is queued as the latest visibility job. If the banner was never attached, the job
     * changes nothing.
     */
    fun hideBanner() {
        visibleToggleJob?.cancel()
        visibleToggleJob = CASHandler.main {
            if (CASLog.isDebug) Log.d("CAS", "CASBanner.hideBanner main thread")
            if (bannerAttached) banner.setVisibility(View.GONE)
        }
    }

    /**
     * These values come from the requested size, not from a loaded ad. The pixel variants convert
     * that size using the activity.
     */
    val bannerWidth: Int
        get() = bannerActiveSize.getWidth()
    val bannerHeight: Int
        get() = bannerActiveSize.getHeight()
    val bannerWidthInPixels: Int
        get() = bannerActiveSize.widthPixels(activity)
    val bannerHeightInPixels: Int
        get() = bannerActiveSize.heightPixels(activity)

    /**
     * Ids map as follows: 1 is BANNER, 2 is adaptive in screen, 3 is smart, 4 is LEADERBOARD and 5
     * is MEDIUM_RECTANGLE. Any other id, including 0, is logged and leaves the size unchanged. The
     * manager is told only when the resolved size differs from the current one.
     */
    fun setBannerSizeId(sizeId: Int) {
        val size: AdSize
        when (sizeId) {
            1 -> size = AdSize.BANNER
            2 -> size = AdSize.getAdaptiveBannerInScreen(activity)
            3 -> size = AdSize.getSmartBanner(activity)
            4 -> size = AdSize.LEADERBOARD
            5 -> size = AdSize.MEDIUM_RECTANGLE
            else -> {
                Log.w(
                    "CAS",
                    "Framework bridge call change banner size with unknown id: $sizeId"
                )
                return
            }
        }
        if (size != bannerActiveSize) {
            bannerActiveSize = size
            manager.setBannerSize(size)
        }
    }

    /**
     * Special pairs: 0x0 keeps the current size, -1x-1 switches to adaptive unless the size is
     * already adaptive, and 1x1 selects smart. Exact 320x50, 728x90 and 300x250 map to standard
     * sizes, while any other pair such as 468x60 falls back to AdSize.getDefault(). The manager is
     * called only if the resulting width or height differs, so requesting 320x50 while already at
     * BANNER size makes no call.
     */
    fun setBannerSize(w: Int, h: Int) {
        if (w == 0 && h == 0) return
        if (w == -1 && h == -1) {
            if (!bannerActiveSize.isAdaptive()) {
                val size: AdSize = AdSize.getAdaptiveBannerInScreen(activity)
                bannerActiveSize = size
                manager.setBannerSize(size)
            }
            return
        }
        var size: AdSize
        if (w == 1 && h == 1) {
            size = AdSize.getSmartBanner(activity)
        } else if (w == 320 && h == 50) {
            size = AdSize.BANNER
        } else if (w == 728 && h == 90) {
            size = AdSize.LEADERBOARD
        } else if (w == 300 && h == 250) {
            size = AdSize.MEDIUM_RECTANGLE
        } else {
            size = AdSize.getDefault()
        }
        if (bannerActiveSize.getWidth() != size.getWidth()
            || bannerActiveSize.getHeight() != size.getHeight()
        ) {
            manager.setBannerSize(size)
            bannerActiveSize = size
        }
    }

    /**
     * The id is the ordinal of the banner view's current AdPosition.
     */
    val bannerPositionId: Int
        get() = banner.getPosition().ordinal

    /**
     * An id outside AdPosition.values() is logged and the current position is kept.
     */
    fun setBannerPositionId(value: Int) {
        if (value > -1 && value < adPositions.size) {
            banner.setPosition(adPositions[value])
        } else {
            Log.e(
                "CAS",
                "Framework bridge call change banner position with unknown id: $value"
            )
        }
    }

    /**
     * Replaces all three callbacks at once, and null clears one. The stored values are read at the
     * next show.
     */
    fun setListeners(bannerListener: AdCallback?, interListener: AdCallback?, rewardedListener: AdCallback?) {
        this.bannerListener = bannerListener
        interstitialListener = interListener
        this.rewardedListener = rewardedListener
    }

    /**
     * Teardown is posted through CASHandler.post, so the bridge stays registered and usable until
     * the job runs. The job clears every subscriber of the manager's status and load events, not
     * only this bridge. It then disables all three ad types, drops the banner and ad callbacks and
     * removes the map entry for this manager id.
     */
    fun freeManager() {
        CASHandler.post {
            manager.onStatusChanged.clear()
            manager.onAdLoadEvent.clear()
            statusChangeListeners.clear()
            manager.setEnabled(AdType.Banner, false)
            manager.setEnabled(AdType.Interstitial, false)
            manager.setEnabled(AdType.Rewarded, false)
            banner.setListener(null)
            bannerListener = null
            interstitialListener = null
            rewardedListener = null
            cacheManagers.remove(manager.getManagerID())
        }
    }

    /**
     * The position changes only when it differs. The size always goes through setBannerSize, which
     * skips unchanged sizes itself.
     */
    fun refreshBannerView(positionID: Int, w: Int, h: Int) {
        if (bannerPositionId != positionID) setBannerPositionId(positionID)
        setBannerSize(w, h)
    }

    /**
     * Load callbacks are added straight to the manager's event, not kept by the bridge.
     */
    fun addAdLoadListener(listener: AdLoadCallback) {
        manager.getOnAdLoadEvent().add(listener)
    }

    fun removeAdLoadListener(listener: AdLoadCallback) {
        manager.getOnAdLoadEvent().remove(listener)
    }

    /**
     * A null or empty string clears the content. JSON that fails to parse is logged and leaves the
     * previous content in place.
     */
    fun setLastPageAdContent(contentJson: String?) {
        if (contentJson == null || contentJson.isEmpty()) {
            manager.setLastPageAdContent(null)
            return
        }
        try {
            val content: LastPageAdContent = Gson().fromJson(
                contentJson,
                LastPageAdContent::class.java
            )
            manager.setLastPageAdContent(content)
        } catch (e: Throwable) {
            Log.e("CAS", "Catched Last Page Ad Content", e)
        }
    }

    /**************************************************************************/
    // region BRIDGE METHODS
    /**************************************************************************/

    fun getMediationStatus(typeId: Int): String {
        // Builds {"infos":[...]} with one comma-separated object per status entry. For example,
        // two agents give {"infos":[{...},{...}]}. An unknown type id returns an empty string
        // rather than empty JSON.
        var json = ""
        val type = toAdType(typeId, "getMediationStatus")
        if (type != null) {
            json += "{\"infos\":["
            var index = 0
            for (info in manager.getMediationStatus(type)) {
                if (index > 0) json += ","
                json += adStatusHandlerToString(info, typeId)
                index++
            }
            json += "]}"
        }
        return json
    }

    /**
     * Same shape as getMediationStatus, but each entry holds only the identifier, for example
     * {"infos":[{"name":"X"}]}. An unknown type id returns an empty string.
     */
    fun getMediationOrder(typeId: Int): String {
        var json = ""
        val type = toAdType(typeId, "getMediationStatus")
        if (type != null) {
            json += "{\"infos\":["
            var index = 0
            for (info in manager.getMediationOrder(type)) {
                if (index > 0) json += ","
                json += "{\"name\":\"" + info.getIdentifier() + "\"}"
                index++
            }
            json += "]}"
        }
        return json
    }

    /**
     * Returns an empty string both for an unknown type and when the manager reports no last active
     * mediation.
     */
    fun getLastActiveMediation(typeId: Int): String {
        val type = toAdType(typeId, "getLastActiveMediation")
        if (type != null) {
            val name = manager.getLastActiveMediation(type)
            if (name != null) {
                return name
            }
        }
        return ""
    }

    /**
     * Finds the identifier's position in the mediation order and toggles ignore mode on the status
     * entry at that same index. The search ends at the first match. If there is no match, or that
     * status entry is null, an error is logged instead.
     */
    fun toggleIgnoreModeFor(typeId: Int, identifier: String) {
        val type = toAdType(typeId, "toggleIgnoreModeFor")
        if (type != null) {
            var index = 0
            for (info in manager.getMediationOrder(type)) {
                if (info.getIdentifier() == identifier) {
                    val status = manager.getMediationStatus(type)[index]
                    if (status != null) {
                        status.toggleIgnoreMode()
                        return
                    }
                    break
                }
                index++
            }
            Log.e(
                "CAS",
                "Ad Layer toggle ignore mode skipped. $identifier not found for $type"
            )
        }
    }

    fun enableAd(typeId: Int, value: Boolean) {
        val type = toAdType(typeId, "enableAd")
        if (type != null) manager.setEnabled(type, value)
    }

    /**
     * An unknown type id reports false.
     */
    fun isEnabled(typeId: Int): Boolean {
        val type = toAdType(typeId, "isEnabled")
        return type != null && manager.isEnabled(type)
    }

    /**
     * The bridge subscribes itself to the manager only when the listener list goes from empty to
     * non-empty. All bridge listeners then share that single subscription.
     */
    fun addStatusChangedListener(listener: CASBridgeStatusListener) {
        if (statusChangeListeners.getRoot() == null)
            manager.getOnStatusChanged().add(this)
        statusChangeListeners.add(listener)
    }

    /**
     * When the last listener is removed, the bridge also unsubscribes from the manager.
     */
    fun removeStatusChangedListener(listener: CASBridgeStatusListener) {
        statusChangeListeners.remove(listener)
        if (statusChangeListeners.getRoot() == null)
            manager.getOnStatusChanged().remove(this)
    }

    /**
     * Each status change is serialized once and passed to every listener. The next link is read
     * before each call, so the loop can still advance if a listener removes itself. An exception
     * from one listener is logged and does not stop the rest.
     */
    override fun onAdStatusChanged(status: AdStatusHandler) {
        val json = adStatusHandlerToString(status, status.getAdType().ordinal)
        var item = statusChangeListeners.getRoot()
        while (item != null) {
            val next = item.getNext()
            try {
                item.getValue().onAdStatusChanged(json)
            } catch (t: Throwable) {
                Log.e("CAS", "Catched SafeEvent", t)
            }
            item = next
        }
    }

    /**
     * A MediationAgent produces type, name, state, ready (1 if cached, else 0), error and version.
     * Any other value, including null, produces only the type and an empty name; for example,
     * typeId 1 gives {"type":1,"name":""}. Error and version are inserted between quotes as
     * returned, so a null error appears as the text null.
     */
    private fun adStatusHandlerToString(info: AdStatusHandler?, typeId: Int): String {
        return if (info is MediationAgent) {
            ("{\"type\":" + typeId + ",\"name\":\"" + info.getIdentifier() + "\""
                    + ",\"state\":" + info.currStatus
                    + ",\"ready\":" + (if (info.isAdCached()) 1 else 0)
                    + ",\"error\":\"" + info.getError() + "\""
                    + ",\"version\":\"" + info.getVersionInfo() + "\"}")
        } else {
            "{\"type\":$typeId,\"name\":\"\"}"
        }
    }

    // endregion

    /**************************************************************************/
    // region LOC Class
    /**************************************************************************/

    @Keep
    class InitInfo(
        var appID: String? = null,
        var adTypes: Int = 15,
        var pluginName: String? = null,
        var pluginVersion: String? = null,
        var demoMode: Int = 0,
        var bPosition: Int = AdPosition.BottomCenter.ordinal,
        var bSizeW: Int = 320,
        var bSizeH: Int = 50
    )

    // endregion

    /**************************************************************************/
    // region Actions
    /**************************************************************************/

    private inner class ShowBannerAction : () -> Unit {
        /**
         * Runs on the main thread and re-applies the latest bannerListener on every show. The
         * first show adds the banner over the activity content with MATCH_PARENT on both axes;
         * later shows only make it visible. It is then brought in front of sibling views, and its
         * current position is passed back to setPosition.
         */
        override fun invoke() {
            if (CASLog.isDebug) Log.d("CAS", "CASBridge.show banner main thread")
            banner.setListener(bannerListener)
            if (bannerAttached) {
                banner.setVisibility(View.VISIBLE)
            } else {
                activity.addContentView(
                    banner,
                    ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                    )
                )
                bannerAttached = true
            }
            banner.bringToFront()
            banner.setPosition(banner.getPosition())
        }
    }

    // endregion

    private companion object {

        /**
         * Cached values() arrays. Ids received from callers index into them, so enum ordinals
         * define the id numbering.
         */
        private val adTypes: Array<AdType> = AdType.values()
        private val adPositions: Array<AdPosition> = AdPosition.values()
        /**
         * Bridges keyed by manager id. Entries are written by the primary constructor and removed
         * by freeManager.
         */
        private var cacheManagers: MutableMap<String, CASBridge> = LinkedHashMap()

        fun parseInitInfo(json: String): InitInfo {
            try {
                return Gson().fromJson(json, InitInfo::class.java)
            } catch (t: Throwable) {
                Log.e("CAS", "Catched ", t)
            }
            return InitInfo()
        }

        /**
         * Valid ids run from 0 to adTypes.size - 1. The method name is used only in the log
         * message for a rejected id.
         */
        fun toAdType(typeId: Int, method: String): AdType? {
            if (typeId > -1 && typeId < adTypes.size) {
                return adTypes[typeId]
            }
            Log.e(
                "CAS",
                "CASBridge." + method + " skipped. Not found AdType by index " + typeId + "."
            )
            return null
        }
    }
}
