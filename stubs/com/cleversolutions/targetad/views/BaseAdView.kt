// Stand-in for the ads library's full-screen ad screen, the Activity base of PlayableAdActivity.
package com.cleversolutions.targetad.views

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.basement.CASHandler
import com.cleversolutions.targetad.AdCache
import com.cleversolutions.targetad.AdContent
import com.cleversolutions.targetad.AdException
import com.cleversolutions.targetad.AdPayload
import com.cleversolutions.targetad.R

abstract class BaseAdView : Activity(), View.OnClickListener {
    protected var disposed = false
    protected var muteBtn: View? = null
    protected var progressBar: View? = null
    protected var bottomPanelView: View? = null
    private var closeBtn: View? = null
    private var content: AdContent? = null

    /** Shows the pending content; one that can't be shown fails the show and closes the screen. */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.cas_ad_view)
        muteBtn = findViewById(R.id.MuteBtn)
        progressBar = findViewById(R.id.ProgressBar)
        bottomPanelView = findViewById(R.id.BottomPanel)
        closeBtn = findViewById(R.id.CloseBtn)
        closeBtn?.setOnClickListener(this)
        val content = pending ?: return finish()
        pending = null
        this.content = content
        try {
            createView(content, content.unit()?.cacheFor(8), CLOSE_DELAY_SECONDS, CAS.settings.mutedAdSounds)
        } catch (e: AdException) {
            Log.e("CAS", "Show failed", e)
            content.callback?.onShowFailed(e.message ?: "")
            finish()
        }
    }

    /** The close button shows after the delay; the show is reported. */
    @Throws(AdException::class)
    open fun createView(content: AdContent, cache: AdCache?, delaySeconds: Int, muted: Boolean) {
        muteBtn?.isSelected = muted
        closeBtn?.visibility = View.GONE
        CASHandler.main(delaySeconds * 1000L) { closeBtn?.visibility = View.VISIBLE }
        content.callback?.onShown(content.agent)
    }

    fun currentContent() = content

    fun showInfoGroup() {
        bottomPanelView?.visibility = View.VISIBLE
    }

    /** The install button opens the content's link; the close button closes the screen. */
    override fun onClick(v: View?) {
        val content = content ?: return
        when (v?.id) {
            R.id.InstallBtn -> {
                if (content is AdPayload && content.link.isNotEmpty()) {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(content.link)))
                }
                content.callback?.onClicked()
            }
            R.id.CloseBtn -> onViewClosed(false)
        }
    }

    /** A forced close counts as watched to the end: a rewarded ad completes first. */
    open fun onViewClosed(forceClose: Boolean) {
        val content = content ?: return
        CASHandler.main {
            if (forceClose && content.rewarded) content.callback?.onComplete()
            content.callback?.onClosed()
            finish()
        }
    }

    override fun destroy() {
        disposed = true
    }

    override fun onDestroy() {
        destroy()
        super.onDestroy()
    }

    internal companion object {
        const val CLOSE_DELAY_SECONDS = 5

        /** The content that the next screen shows. */
        var pending: AdContent? = null
    }
}
