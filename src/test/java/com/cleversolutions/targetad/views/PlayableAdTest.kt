/*
 * Runs full-screen ads through PlayableAdActivity, the screen that a shown interstitial or
 * rewarded ad opens. show() loads and shows through the bridge, then builds the activity from the
 * intent Robolectric recorded without setting it up, so each test chooses what to change before
 * setup runs. The last-page link set on the bridge gives the install button something to open.
 * Failure cases clear or replace the content in BaseAdView.pending and its cache before the screen
 * is created.
 */
package com.cleversolutions.targetad.views

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.platforms.CASBridge
import com.cleversolutions.ads.platforms.CASBridgeSettings
import com.cleversolutions.ads.platforms.Recorder
import com.cleversolutions.ads.platforms.idleLibrary
import com.cleversolutions.ads.platforms.idleMain
import com.cleversolutions.ads.platforms.startActivity
import com.cleversolutions.targetad.AdCache
import com.cleversolutions.targetad.AdException
import com.cleversolutions.targetad.AdPayload
import com.cleversolutions.targetad.AdUnit
import com.cleversolutions.targetad.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayableAdTest {
    private val application = RuntimeEnvironment.getApplication()
    private val game = Recorder()
    private val bridge = CASBridge(startActivity(), "{\"appID\":\"demo\"}").apply {
        setListeners(null, game, game)
        setLastPageAdContent("{\"destinationURL\":\"https://example.com/cats\"}")
    }

    private fun show(type: AdType) = bridge.run {
        loadAd(type.ordinal)
        showAd(type.ordinal)
        // Each call consumes the next recorded start, so one show pairs with one controller.
        Robolectric.buildActivity(PlayableAdActivity::class.java, shadowOf(application).nextStartedActivity)
    }

    @Test
    fun interstitialAndRewardedRunThroughTheScreen() {
        CASBridgeSettings.setMutedAdSounds(true)
        for (type in listOf(AdType.Interstitial, AdType.Rewarded)) {
            game.events.clear()
            val controller = show(type).setup()
            val activity = controller.get()
            val root = activity.findViewById<RelativeLayout>(R.id.RootLayout)!!
            assertTrue(root.getChildAt(0) is WebView)
            // Muting set before the show shows as the mute button's selected state.
            assertTrue(activity.findViewById<View>(R.id.MuteBtn)!!.isSelected)
            val payload = activity.currentContent() as AdPayload

            val install = activity.findViewById<View>(R.id.InstallBtn)!!
            // The first tap on install only reveals the bottom panel and counts as the click; the
            // second opens the link as ACTION_VIEW.
            install.performClick()
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.BottomPanel)!!.visibility)
            install.performClick()
            assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)

            val close = activity.findViewById<View>(R.id.CloseBtn)!!
            // The close button starts hidden; five seconds of posted work run on the main looper
            // before it is tapped.
            assertEquals(View.GONE, close.visibility)
            shadowOf(activity.mainLooper).idleFor(Duration.ofSeconds(5))
            close.performClick()
            // Closing reports through the library looper and then the main looper, so both are
            // idled before the events are read; only rewarded adds complete between clicked and
            // closed.
            idleLibrary()
            idleMain()
            val completed = if (type == AdType.Rewarded) listOf("complete") else emptyList()
            assertEquals(listOf("shown PlaceholderA", "clicked") + completed + "closed", game.events)
            assertTrue(activity.isFinishing)
            // After closing, the unit holds no cache under id 8, so the page was released.
            assertNull(payload.unit()!!.cacheFor(8))

            // Destroying the activity takes the WebView out of the root layout.
            controller.destroy()
            idleMain()
            assertTrue(root.getChildAt(0) !is WebView)
        }
        CASBridgeSettings.setMutedAdSounds(false)
    }

    @Test
    fun contentThatCannotShowFailsTheShow() {
        val controller = show(AdType.Interstitial)
        // With the cache cleared before setup, creation fails: the game gets a failed show and the
        // screen finishes itself.
        BaseAdView.pending!!.unit()!!.cacheFor(8)!!.clear(0, "", null)
        val activity = controller.setup().get()
        assertEquals(listOf("failed PlayableView create failed because target cache is NULL!"), game.events)
        assertTrue(activity.isFinishing)

        val agent = CAS.getManager()!!.getMediationOrder(AdType.Interstitial)[0]
        val unit = AdUnit(application)
        // Content built over a new unit with no cache from a load fails with the no-WebView
        // message.
        BaseAdView.pending = AdPayload(unit, agent, game, false, "", "")
        Robolectric.buildActivity(PlayableAdActivity::class.java).setup()
        assertTrue(game.events.last().endsWith("cache handler have no WebView instance!"))

        val payload = AdPayload(unit, agent, game, false, "<p>ad</p>", "")
        // createView throws AdException both for a fresh cache with no loaded page and once the
        // activity is destroyed.
        assertThrows(AdException::class.java) { activity.createView(payload, AdCache(application, unit, 1), 0, false) }
        activity.destroy()
        assertThrows(AdException::class.java) { activity.createView(payload, unit.cacheFor(8), 0, false) }
    }
}
