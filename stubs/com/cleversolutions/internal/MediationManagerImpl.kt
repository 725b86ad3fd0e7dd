// Stand-in for the ads library's manager over a placeholder ad network with no network behind it:
// each type has two placeholder networks in a fixed order.
package com.cleversolutions.internal

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.SystemClock
import android.text.TextUtils
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdStatusListener
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.LastPageAdContent
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.mediation.MediationAgent
import com.cleversolutions.basement.CASEvent
import com.cleversolutions.targetad.AdPayload
import com.cleversolutions.targetad.AdUnit
import com.cleversolutions.targetad.views.BaseAdView
import com.cleversolutions.targetad.views.PlayableAdActivity
import java.util.concurrent.atomic.AtomicBoolean

class MediationManagerImpl(
    private val context: Context,
    private val managerID: String,
    private var enabledTypes: Int
) : MediationManager {
    private val onStatusChanged = CASEvent<AdStatusListener>()
    private val onAdLoadEvent = CASEvent<AdLoadCallback>()
    private val refreshBlocked = AtomicBoolean(false)
    private val agents = AdType.values().associateWith { type ->
        listOf(MediationAgent(type, "PlaceholderA"), MediationAgent(type, "PlaceholderB"))
    }
    private val lastActive = HashMap<AdType, String>()
    private var bannerSize = AdSize.getDefault()
    private var bannerView: InternalBannerLogic? = null
    private var lastPageAdContent: LastPageAdContent? = null

    override fun getManagerID() = managerID

    override fun getOnStatusChanged() = onStatusChanged

    override fun getOnAdLoadEvent() = onAdLoadEvent

    override fun getEnabledAdTypes() = enabledTypes

    override fun isEnabled(type: AdType) = enabledTypes and (1 shl type.ordinal) != 0

    override fun setEnabled(type: AdType, enabled: Boolean) {
        val bit = 1 shl type.ordinal
        enabledTypes = if (enabled) enabledTypes or bit else enabledTypes and bit.inv()
    }

    override fun isAdReady(type: AdType) = isEnabled(type) && agents.getValue(type).any { it.isAdCached() }

    /** Every network that is not ignored loads; with none, the load fails. */
    override fun loadAd(type: AdType) {
        // The status and load events all fire here before loadAd returns, and no request goes out;
        // a real mediation asks its networks over the network and reports each result later.
        val enabled = isEnabled(type)
        val loaded = if (enabled) agents.getValue(type).filter { !it.isIgnored } else emptyList()
        loaded.forEach { setStatus(it, 1) }
        val error = if (enabled) "No Fill" else "Manager is disabled"
        onAdLoadEvent.forEach {
            if (loaded.isEmpty()) it.onAdFailedToLoad(type, error) else it.onAdLoaded(type)
        }
    }

    /**
     * The first loaded network serves. A banner loads first when it has no ad and goes into the
     * banner view; a full-screen ad opens the playable ad screen.
     */
    override fun show(type: AdType, callback: AdCallback?) {
        if (type == AdType.Banner && !isAdReady(type)) loadAd(type)
        val settings = CAS.settings
        val shown = if (type == AdType.Rewarded && !isAdReady(type) && settings.allowInterInsteadOfRewarded
            && isAdReady(AdType.Interstitial)) AdType.Interstitial else type
        val agent = agents.getValue(shown).firstOrNull { it.isAdCached() }
        val error = when {
            !isEnabled(type) -> "Manager is disabled"
            agent == null -> "No Fill"
            shown == AdType.Interstitial && settings.lastInterstitialTime != 0L
                    && SystemClock.elapsedRealtime() - settings.lastInterstitialTime
                    < settings.interstitialInterval * 1000L -> "Interval not yet passed"
            else -> null
        }
        if (agent == null || error != null) {
            callback?.onShowFailed(error ?: "")
            return
        }
        lastActive[shown] = agent.getIdentifier()
        if (type == AdType.Banner) {
            val view = callback as InternalBannerLogic
            bannerView = view
            // The banner view gets a coloured text box of the banner size in place of a banner
            // that a network served.
            showPlaceholder(view)
            view.onShown(agent)
            return
        }
        setStatus(agent, 0)
        if (shown == AdType.Interstitial) settings.restartInterstitialInterval()
        val content = lastPageAdContent
        val headline = TextUtils.htmlEncode(content?.headline ?: agent.getIdentifier())
        val text = TextUtils.htmlEncode(content?.adText ?: "Placeholder ad")
        val unit = AdUnit(context)
        // The screen shows a page built from the last-page content or the network's name,
        // HTML-escaped, where a real show brings a creative that the network served.
        val payload = AdPayload(
            unit, agent, callback, type == AdType.Rewarded,
            "<html><body><h1>$headline</h1><p>$text</p></body></html>", content?.destinationURL ?: ""
        )
        unit.cacheFor(8)?.listeners()?.add(payload)
        BaseAdView.pending = payload
        context.startActivity(Intent(context, PlayableAdActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    /** The banner size placeholder, named after the network that served it. */
    private fun showPlaceholder(view: InternalBannerLogic) {
        val ad = TextView(view.context)
        ad.text = "Ad: ${lastActive[AdType.Banner]}"
        ad.gravity = Gravity.CENTER
        ad.setBackgroundColor(Color.rgb(255, 224, 130))
        ad.setTextColor(Color.BLACK)
        val container = FrameLayout(view.context)
        container.addView(ad, FrameLayout.LayoutParams(bannerSize.widthPixels(context), bannerSize.heightPixels(context)))
        view.removeAllViews()
        view.addView(container)
    }

    override fun hideBanner() {
        val view = bannerView ?: return
        removeBanner(view)
        view.onClosed()
    }

    fun removeBanner(view: InternalBannerLogic) {
        if (bannerView == view) bannerView = null
        view.removeAllViews()
    }

    fun isRefreshBlocked() = refreshBlocked

    override fun getBannerSize(): AdSize = bannerSize

    override fun setBannerSize(size: AdSize) {
        bannerSize = size
        bannerView?.let { showPlaceholder(it) }
    }

    override fun setLastPageAdContent(content: LastPageAdContent?) {
        lastPageAdContent = content
    }

    override fun getMediationStatus(type: AdType): List<AdStatusHandler> = agents.getValue(type)

    override fun getMediationOrder(type: AdType): List<AdStatusHandler> = agents.getValue(type)

    override fun getLastActiveMediation(type: AdType) = lastActive[type]

    private fun setStatus(agent: MediationAgent, status: Int) {
        agent.currStatus = status
        onStatusChanged.forEach { it.onAdStatusChanged(agent) }
    }

    private fun <T> CASEvent<T>.forEach(action: (T) -> Unit) {
        var node = getRoot()
        while (node != null) {
            action(node.getValue())
            node = node.getNext()
        }
    }
}
