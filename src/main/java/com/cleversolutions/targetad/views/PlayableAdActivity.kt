/*
 * Shows a playable ad inside the shared ad view. createView checks that the view is live and that
 * the cache is the playable kind, hides the mute button and progress bar, and requires the cache
 * handler to be a WebView. It places that WebView under the root's other children, then hands off
 * to the base setup. destroy detaches the WebView, and closing clears the playable cache before
 * the base close runs.
 */
package com.cleversolutions.targetad.views

import android.view.View
import android.webkit.WebView
import android.widget.RelativeLayout
import androidx.annotation.MainThread
import androidx.annotation.RequiresApi
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.AdCache
import com.cleversolutions.targetad.AdContent
import com.cleversolutions.targetad.AdException
import com.cleversolutions.targetad.AdPayload
import com.cleversolutions.targetad.R

@RequiresApi(21)
class PlayableAdActivity : BaseAdView() {

    /**
     * Set only once the cache handler proves to be a WebView; destroy reads it to take that view
     * off the root layout.
     */
    private var webView: WebView? = null
    
    @MainThread
    @Throws(AdException::class)
    override fun createView(
        content: AdContent,
        cache: AdCache?,
        delaySeconds: Int,
        muted: Boolean
    ) {
        if (disposed) throw AdException("PlayableView create failed because view already disposed!")
        if (cache == null) throw AdException("PlayableView create failed because target cache is NULL!")
        // 8 is the playable cache type
        if (cache.type != 8) throw AdException("PlayableView create failed because target cache is not Playable type: ${cache.typeName}")
        muteBtn?.visibility = View.GONE
        progressBar?.visibility = View.GONE
        val webView = when (val target = cache.createHandler(content as AdPayload)) {
            is WebView -> target
            else -> throw AdException("PlayableView create failed because cache handler have no WebView instance!")
        }
        this.webView = webView
        findViewById<RelativeLayout>(R.id.RootLayout)?.also {
            // Index 0 places the WebView beneath the other root children so the buttons and panels
            // stay on top; it fills the root in both directions.
            it.addView(webView, 0, RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT))
        } ?: throw AdException("Root Layout is NULL")
        findViewById<View>(R.id.InstallBtn)?.setOnClickListener(this)
        // The base setup runs last, after the WebView is attached and the install listener is set.
        super.createView(content, cache, delaySeconds, muted)
    }

    override fun destroy() {
        if (disposed) return
        val webView = this.webView
        if (webView != null) {
            findViewById<RelativeLayout>(R.id.RootLayout)?.let {
                // The removal goes through CASHandler.main instead of running inline, and happens
                // only when a WebView was stored.
                CASHandler.main { it.removeView(webView) }
            }
        }
        super.destroy()
    }

    override fun onClick(v: View?) {
        if (v?.id == R.id.InstallBtn) {
            // While the bottom panel is not visible, an install tap only shows the info group;
            // once it is visible, taps fall through to the base handler.
            if (bottomPanelView?.visibility != View.VISIBLE) {
                showInfoGroup()
                return
            }
        }
        super.onClick(v)
    }

    override fun onViewClosed(forceClose: Boolean) {
        if (disposed) return
        // Removes the current content from the playable cache's listeners and clears that cache,
        // then closes with true whatever forceClose was.
        CASHandler.selft {
            currentContent()?.also { current ->
                current.unit()?.cacheFor(8)?.also { playableCache ->
                    playableCache.listeners()?.remove(current)
                    playableCache.clear(0, "", null)
                }
            }
            super.onViewClosed(true)
        }
    }
}
