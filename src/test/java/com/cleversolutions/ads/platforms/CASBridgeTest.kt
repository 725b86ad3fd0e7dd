/*
 * Exercises the game-facing ads bridge under Robolectric against a demo manager whose networks
 * PlaceholderA and PlaceholderB fill as soon as an ad is loaded. Every test gets a fresh activity
 * and bridge, and building a bridge makes its manager the one CAS.getManager returns, which the
 * tests then inspect. Recorder plays the game's part and turns every callback into a string in one
 * list, so a test can assert the whole order of events at once. The library posts work to its own
 * looper and UI work to the main looper, so tests idle whichever one a step uses before asserting,
 * and the After hook resets static settings that would otherwise leak into the next test.
 */
package com.cleversolutions.ads.platforms

import android.app.Activity
import android.content.res.Configuration
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdLoadCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.CASBannerView
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.internal.CASLog
import com.cleversolutions.targetad.AdPayload
import com.cleversolutions.targetad.views.BaseAdView
import com.cleversolutions.targetad.views.PlayableAdActivity
import com.lornevan.notification.FirebaseUnityActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Records what the ads library reports to the game. */
class Recorder : AdCallback, AdLoadCallback, CASBridgeStatusListener {
    /**
     * Events keep their arrival order, one short prefix per callback type; status changes are
     * stored as raw JSON without a prefix so they can be compared to the formatted agent string.
     */
    val events = mutableListOf<String>()
    override fun onShown(ad: AdStatusHandler) { events += "shown ${ad.getIdentifier()}" }
    override fun onShowFailed(message: String) { events += "failed $message" }
    override fun onClicked() { events += "clicked" }
    override fun onComplete() { events += "complete" }
    override fun onClosed() { events += "closed" }
    override fun onAdLoaded(type: AdType) { events += "loaded $type" }
    override fun onAdFailedToLoad(type: AdType, error: String?) { events += "load failed $type $error" }
    override fun onAdStatusChanged(status: String) { events += status }
}

/**
 * Runs UI work that banner show and hide post to the main looper.
 */
fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/**
 * Runs tasks the ads library posts to its own looper, such as applied settings and the cleanup
 * after freeManager.
 */
fun idleLibrary() = shadowOf(CASHandler.looper).idle()

/**
 * The launcher activity is brought to resumed, so its content view is ready to hold a banner.
 */
fun startActivity(): Activity = Robolectric.buildActivity(FirebaseUnityActivity::class.java).setup().get()

/**
 * Messages logged under the CAS tag; several tests check that a bad index or id was logged instead
 * of thrown.
 */
fun errors() = ShadowLog.getLogsForTag("CAS").map { it.msg }

@RunWith(RobolectricTestRunner::class)
class CASBridgeTest {
    init {
        // Kotlin runs init blocks and property initializers in source order, so this reset happens
        // before the bridge below is built; the test with a 60 second interval needs no earlier
        // interstitial show on record.
        CAS.settings.lastInterstitialTime = 0L // no interstitial was shown before
    }

    private val activity = startActivity()
    /**
     * bPosition 0 gives AdPosition.TopLeft and the 728x90 pair gives LEADERBOARD, as the first
     * test asserts; plugin name and version end up in CAS.settings.
     */
    private val bridge = CASBridge(activity, "{\"appID\":\"demo\",\"adTypes\":7,\"demoMode\":1,\"bPosition\":0,\"bSizeW\":728,\"bSizeH\":90,\"pluginName\":\"Unity\",\"pluginVersion\":\"2.1\"}")
    /**
     * Read after the bridge is built, so it is the manager this bridge created.
     */
    private val manager = CAS.getManager()!!
    private val game = Recorder()

    @After
    fun resetSettings() {
        // Interval, substitution and loading mode are process-wide, so each test resets them;
        // applySettings with no keys still restores defaults the library derives, such as loading
        // mode 2, and it finishes on the library looper, hence idleLibrary.
        CASBridgeSettings.setInterstitialInterval(0)
        CASBridgeSettings.allowInterInsteadOfRewarded(false)
        CASBridgeSettings.applySettings("{}")
        idleLibrary()
    }

    /**
     * The banner is looked up among the direct children of the content frame; single() fails the
     * test if a later show added a second banner view instead of reusing the first.
     */
    private fun banner() = activity.findViewById<ViewGroup>(android.R.id.content)!!.let { content ->
        (0 until content.childCount).map { content.getChildAt(it) }.filterIsInstance<CASBannerView>().single()
    }

    @Test
    fun bridgeStartsFromJsonParametersAndDefaults() {
        assertEquals(7, bridge.enabledAdTypes)
        assertEquals("demo", manager.getManagerID())
        assertEquals("Unity", CAS.settings.pluginName)
        assertEquals(AdPosition.TopLeft.ordinal, bridge.bannerPositionId)
        assertEquals(AdSize.LEADERBOARD, manager.getBannerSize())

        // The parameter constructor takes manager id, type mask, plugin name and version, and its
        // banner sits at BottomCenter, unlike the TopLeft set by bPosition 0 in JSON.
        val fromParameters = CASBridge(activity, "other", 15, "Unity", "3", 0)
        assertEquals(15, fromParameters.enabledAdTypes)
        assertEquals("3", CAS.settings.pluginVersion)
        assertEquals(AdPosition.BottomCenter.ordinal, fromParameters.bannerPositionId)

        // Text that is not JSON does not throw: manager id falls back to the package name, the
        // mask to 15, and the banner width to 320, the default BANNER width.
        val fromBadJson = CASBridge(activity, "{not json")
        assertEquals(activity.packageName, CAS.getManager()!!.getManagerID())
        assertEquals(15, fromBadJson.enabledAdTypes)
        assertEquals(320, fromBadJson.bannerWidth)
    }

    @Test
    fun bannerShowsHidesAndShowsAgain() {
        // show with a listener reports to that listener, but the banner view is created and filled
        // only when the main looper runs, hence idleMain before the lookup.
        bridge.show(AdType.Banner.ordinal, game)
        idleMain()
        val banner = banner()
        assertEquals(listOf("shown PlaceholderA"), game.events)
        // The network view sits one level inside the banner and is sized in pixels from the 728 dp
        // leaderboard width at the current density.
        val placeholder = (banner.getChildAt(0) as ViewGroup).getChildAt(0)
        assertEquals(AdSize.LEADERBOARD.widthPixels(activity), placeholder.layoutParams.width)
        assertEquals(Gravity.TOP or Gravity.START, banner.gravity)

        // Hiding both sets the view to GONE and drops its content, so a later show must fill it
        // again.
        bridge.hideBanner()
        idleMain()
        assertEquals(View.GONE, banner.visibility)
        assertEquals(0, banner.childCount)

        // showAd without a listener reuses the existing banner view and the listener given to
        // show, so the game hears a second shown event.
        bridge.showAd(AdType.Banner.ordinal)
        idleMain()
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(banner, banner())
        assertEquals(listOf("shown PlaceholderA", "shown PlaceholderA"), game.events)

        // Both calls are queued before the looper runs; the event count staying at 2 shows the
        // banner was never emptied and filled again.
        bridge.hideBanner()
        bridge.showAd(AdType.Banner.ordinal)
        idleMain()
        assertEquals(2, game.events.size) // the later show dropped the pending hide
    }

    @Test
    fun fullScreenAdsShowOnlyWhenTheyCan() {
        // The recorder is registered for show callbacks before any show, so the failures below
        // arrive as failed events; it is not added as a load listener, so load failures stay
        // silent here.
        bridge.setListeners(null, game, game)
        assertFalse(bridge.isAdReady(AdType.Interstitial.ordinal))
        // Showing with nothing loaded reports No Fill rather than throwing, and a disabled type
        // reports Manager is disabled even after loadAd.
        bridge.showAd(AdType.Interstitial.ordinal)
        bridge.enableAd(AdType.Rewarded.ordinal, false)
        bridge.loadAd(AdType.Rewarded.ordinal)
        bridge.showAd(AdType.Rewarded.ordinal)
        assertEquals(listOf("failed No Fill", "failed Manager is disabled"), game.events)
        bridge.enableAd(AdType.Rewarded.ordinal, true)

        // With a 60 second interval the first show passes, because init cleared the last show
        // time, and it opens PlayableAdActivity; the next show right after it fails the interval
        // check though an ad was loaded.
        CASBridgeSettings.setInterstitialInterval(60)
        bridge.loadAd(AdType.Interstitial.ordinal)
        assertTrue(bridge.isAdReady(AdType.Interstitial.ordinal))
        bridge.showAd(AdType.Interstitial.ordinal)
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(PlayableAdActivity::class.java.name, started.component!!.className)
        bridge.loadAd(AdType.Interstitial.ordinal)
        bridge.showAd(AdType.Interstitial.ordinal)
        assertEquals("failed Interval not yet passed", game.events.last())

        // With the interval back at 0 and substitution allowed, a rewarded show with no rewarded
        // ad loaded hands over the interstitial still loaded from the failed show;
        // BaseAdView.pending holds the content the full-screen screen will display.
        CASBridgeSettings.setInterstitialInterval(0)
        CASBridgeSettings.allowInterInsteadOfRewarded(true)
        bridge.showAd(AdType.Rewarded.ordinal)
        assertEquals(AdType.Interstitial, BaseAdView.pending!!.agent.getAdType())

        // An index beyond the AdType values returns false and only logs.
        assertFalse(bridge.isAdReady(9))
        assertTrue(errors().contains("CASBridge.isAdReade skipped. Not found AdType by index 9."))
    }

    @Test
    fun bannerSizeAndPositionFollowTheGame() {
        val density = activity.resources.displayMetrics.density
        // Id 5 gives the 300x250 medium rectangle; width and height come back in dp, and the pixel
        // values are dp times density rounded, so at density 2 that is 600 by 500.
        bridge.setBannerSizeId(5)
        assertEquals(250, bridge.bannerHeight)
        assertEquals(Math.round(300 * density), bridge.bannerWidthInPixels)
        assertEquals(Math.round(250 * density), bridge.bannerHeightInPixels)
        // An unknown id logs and keeps the previous size.
        bridge.setBannerSizeId(9)
        assertEquals(AdSize.MEDIUM_RECTANGLE, manager.getBannerSize())
        assertTrue(errors().any { it.endsWith("unknown id: 9") })
        // A dp pair that matches a fixed size selects it; after a 0,0 call, -1,-1 ends on the
        // adaptive size measured across the screen, while id 2 gives an adaptive size and id 3 the
        // smart banner.
        bridge.setBannerSize(468, 60)
        assertEquals(AdSize.BANNER, manager.getBannerSize())
        bridge.setBannerSizeId(2)
        assertTrue(manager.getBannerSize().isAdaptive)
        bridge.setBannerSize(0, 0)
        bridge.setBannerSize(-1, -1)
        assertEquals(AdSize.getAdaptiveBannerInScreen(activity), manager.getBannerSize())
        bridge.setBannerSizeId(3)
        assertEquals(AdSize.getSmartBanner(activity), manager.getBannerSize())

        // refreshBannerView sets position and size in one call.
        bridge.refreshBannerView(AdPosition.BottomRight.ordinal, 728, 90)
        assertEquals(AdPosition.BottomRight.ordinal, bridge.bannerPositionId)
        assertEquals(AdSize.LEADERBOARD, manager.getBannerSize())
        // An unknown position id logs and leaves the position unchanged.
        bridge.setBannerPositionId(8)
        assertEquals(AdPosition.BottomRight.ordinal, bridge.bannerPositionId)
        assertTrue(errors().any { it.endsWith("unknown id: 8") })
    }

    @Test
    fun loadAndStatusEventsReachTheGame() {
        bridge.addAdLoadListener(game)
        bridge.addStatusChangedListener(game)
        bridge.loadAd(AdType.Interstitial.ordinal)
        bridge.loadAd(AdType.Native.ordinal)
        // Each network reports its status before the load callback, in mediation order; Native is
        // not in the mask from the constructor, so its load fails with Manager is disabled.
        val agent = "{\"type\":1,\"name\":\"%s\",\"state\":1,\"ready\":1,\"error\":\"\",\"version\":\"1.0-stub\"}"
        assertEquals(listOf(agent.format("PlaceholderA"), agent.format("PlaceholderB"), "loaded Interstitial",
            "load failed Native Manager is disabled"), game.events)

        // Removing the last status listener leaves the manager's listener chain empty, and the
        // next load reaches the game through neither callback.
        bridge.removeAdLoadListener(game)
        bridge.removeStatusChangedListener(game)
        assertNull(manager.getOnStatusChanged().getRoot())
        bridge.loadAd(AdType.Interstitial.ordinal)
        assertEquals(4, game.events.size)
    }

    @Test
    fun mediationIsInspectedAndNetworksIgnored() {
        val type = AdType.Rewarded.ordinal
        // getMediationOrder gives network names only, in the order they are tried.
        assertEquals("{\"infos\":[{\"name\":\"PlaceholderA\"},{\"name\":\"PlaceholderB\"}]}", bridge.getMediationOrder(type))
        // An ignored network reports state 0 with error Ignored on the next load, so the show
        // falls through to PlaceholderB; toggling the same name again restores it.
        bridge.toggleIgnoreModeFor(type, "PlaceholderA")
        bridge.loadAd(type)
        val status = bridge.getMediationStatus(type)
        assertTrue(status, status.startsWith("{\"infos\":[{\"type\":2,\"name\":\"PlaceholderA\",\"state\":0,\"ready\":0,\"error\":\"Ignored\""))
        assertTrue(status, status.contains("{\"type\":2,\"name\":\"PlaceholderB\",\"state\":1,\"ready\":1"))
        bridge.showAd(type)
        assertEquals("PlaceholderB", bridge.getLastActiveMediation(type))

        bridge.toggleIgnoreModeFor(type, "PlaceholderA")
        bridge.loadAd(type)
        bridge.showAd(type)
        assertEquals("PlaceholderA", bridge.getLastActiveMediation(type))
        // A name missing from the order only logs; a type outside the range gives an empty status,
        // and a type never shown gives an empty last-active name.
        bridge.toggleIgnoreModeFor(type, "Nobody")
        assertTrue(errors().contains("Ad Layer toggle ignore mode skipped. Nobody not found for Rewarded"))
        assertEquals("", bridge.getMediationStatus(7))
        assertEquals("", bridge.getLastActiveMediation(AdType.Interstitial.ordinal))
    }

    @Test
    fun typesLastPageContentAndFreeManager() {
        // enableAd sets one bit per type, so enabling Native lifts the mask from 7 to 15.
        bridge.enableAd(AdType.Native.ordinal, true)
        assertEquals(15, bridge.enabledAdTypes)
        // Headline, text and link become the interstitial's last page with the headline
        // HTML-escaped; the invalid JSON after it is logged and keeps the content already set.
        bridge.setLastPageAdContent("{\"headline\":\"Cats <3\",\"adText\":\"Play\",\"destinationURL\":\"https://example.com\"}")
        bridge.setLastPageAdContent("{bad")
        assertTrue(errors().contains("Catched Last Page Ad Content"))
        bridge.loadAd(AdType.Interstitial.ordinal)
        bridge.showAd(AdType.Interstitial.ordinal)
        val payload = BaseAdView.pending as AdPayload
        assertTrue(payload.page, payload.page.contains("<h1>Cats &lt;3</h1><p>Play</p>"))
        assertEquals("https://example.com", payload.link)
        // Null clears the content, and the page falls back to the network name as its headline.
        bridge.setLastPageAdContent(null)
        bridge.loadAd(AdType.Interstitial.ordinal)
        bridge.showAd(AdType.Interstitial.ordinal)
        assertTrue((BaseAdView.pending as AdPayload).page.contains("<h1>PlaceholderA</h1>"))

        // freeManager clears the types below Native from the mask and empties the status listener
        // chain, finishing on the library looper.
        bridge.addStatusChangedListener(game)
        bridge.freeManager()
        idleLibrary()
        assertEquals(AdType.Native.ordinal, Integer.numberOfTrailingZeros(bridge.enabledAdTypes))
        assertNull(manager.getOnStatusChanged().getRoot())
    }

    @Test
    fun settingsAreReadBack() {
        CASBridgeSettings.setAnalyticsCollectionEnabled(true)
        assertTrue(CASBridgeSettings.getAnalyticsCollectionEnabled())
        // Consent, do-not-sell and audience each read back 0, 1 and 2 unchanged.
        for (status in 0..2) {
            CASBridgeSettings.setUserConsentStatus(status)
            CASBridgeSettings.setDoNotSellStatus(status)
            CASBridgeSettings.setTaggedAudience(status)
            assertEquals(status, CASBridgeSettings.getUserConsentStatus())
            assertEquals(status, CASBridgeSettings.getDoNotSellStatus())
            assertEquals(status, CASBridgeSettings.getTaggedAudience())
        }
        CASBridgeSettings.setConsent(true)
        CASBridgeSettings.setTaggedForChildren(true)
        assertTrue(CASBridgeSettings.getConsent() && CASBridgeSettings.getTaggedForChildren())
        // The boolean form maps true to do-not-sell status 1.
        CASBridgeSettings.setDoNotSell(true)
        assertEquals(1, CASBridgeSettings.getDoNotSellStatus())
        CASBridgeSettings.setMutedAdSounds(true)
        assertTrue(CASBridgeSettings.getMutedAdSounds())
        CASBridgeSettings.setRefreshBannerDelay(45)
        assertEquals(45, CASBridgeSettings.getRefreshBannerDelay())
        // Mode 9 is out of range: the setter catches the failure, logs it with an empty detail and
        // keeps mode 4.
        CASBridgeSettings.setLoadingMode(4)
        CASBridgeSettings.setLoadingMode(9)
        assertEquals(4, CASBridgeSettings.getLoadingMode())
        assertTrue(errors().contains("Catched "))
        CASBridgeSettings.setNativeDebug(true)
        assertTrue(CASBridgeSettings.getNativeDebug() && CASLog.isDebug)
        // The second argument is stored as the plugin version.
        CASBridgeSettings.setPluginPlatformName("Unity", "2022")
        assertEquals("2022", CAS.settings.pluginVersion)
        assertEquals("1.0-stub", CASBridgeSettings.getSDKVersion())

        // Keys missing from the JSON are not left alone: debug logging turns off here, and the
        // second call sets loading mode back to 2. In this call ccpa 2 reads as doNotSell false;
        // in the second, childrenTagged 0 leaves children tagging on and bannerRefresh -1 keeps
        // the delay at 20.
        CASBridgeSettings.applySettings("{\"analytics\":false,\"childrenTagged\":1,\"ccpa\":2,\"muted\":true,\"bannerRefresh\":20,\"loadingMode\":1}")
        idleLibrary()
        assertEquals(listOf(false, true, false, true), with(CAS.settings) { listOf(analyticsCollectionEnabled, isTaggedForChildren, doNotSell, mutedAdSounds) })
        assertEquals(20, CASBridgeSettings.getRefreshBannerDelay())
        assertEquals(1, CASBridgeSettings.getLoadingMode())
        assertFalse(CASLog.isDebug)
        CASBridgeSettings.applySettings("{\"childrenTagged\":0,\"bannerRefresh\":-1}")
        idleLibrary()
        assertEquals(true, CAS.settings.isTaggedForChildren)
        assertEquals(20, CASBridgeSettings.getRefreshBannerDelay())
        assertEquals(2, CASBridgeSettings.getLoadingMode())
    }

    @Test
    fun bannerViewFollowsItsWindowOrientationAndAttributes() {
        // A banner made directly, outside the bridge, loads through the given manager once
        // attached and the main looper runs; its adaptive size is chosen before attaching.
        val banner = CASBannerView(activity, manager, AdPosition.Center)
        banner.setListener(game)
        bridge.setBannerSize(-1, -1)
        activity.addContentView(banner, ViewGroup.LayoutParams(-1, -1))
        idleMain()
        assertEquals(Gravity.CENTER, banner.gravity)
        assertEquals(1, banner.childCount)

        // On the switch to landscape the banner drops its ad and reports closed at once; after one
        // second the size is valid for landscape and the banner is filled again.
        RuntimeEnvironment.setQualifiers("+land")
        banner.dispatchConfigurationChanged(activity.resources.configuration)
        assertEquals(0, banner.childCount)
        assertEquals(listOf("shown PlaceholderA", "closed"), game.events)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertTrue(manager.getBannerSize().isValidOrientation(Configuration.ORIENTATION_LANDSCAPE))
        assertEquals(1, banner.childCount)

        (banner.parent as ViewGroup).removeView(banner)
        // Detaching the banner from its parent empties it.
        assertEquals(0, banner.childCount)

        // Layout attributes name size and position by their enum names, and inflation applies the
        // size to the current manager.
        val attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.bannerSize, "MediumRectangle")
            .addAttribute(R.attr.bannerPosition, "TopRight").build()
        val inflated = CASBannerView(activity, attrs)
        assertEquals(AdPosition.TopRight, inflated.getPosition())
        assertEquals(AdSize.MEDIUM_RECTANGLE, manager.getBannerSize())
    }
}
