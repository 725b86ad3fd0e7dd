/*
 * Provides a banner container view that asks a MediationManager to show a banner into itself
 * whenever it becomes shown, and hands itself back to the manager when hidden or detached.
 * Visibility, window and attach callbacks all funnel into showBanner or unregisterBanner, and
 * isShowRequested prevents repeated show requests until it is cleared by unregistering or by
 * onClosed. Each show attempt first checks orientation: if the banner size no longer fits, the
 * banner is hidden and, when adaptive refresh is on, a new adaptive size is set after one second.
 * Ad events are passed on to an optional listener, and the gravity derived from AdPosition is
 * pushed down into the ad's container for adaptive sizes. All constructors end in setup, either
 * directly or after reading XML attributes.
 */
package com.cleversolutions.internal

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.util.AttributeSet
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.AdSize
import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.android.CAS
import com.cleversolutions.ads.android.R
import com.cleversolutions.basement.CASHandler

abstract class InternalBannerLogic : RelativeLayout, AdCallback {

    /**
     * Receives every forwarded ad event; while null, the events are dropped.
     */
    private var currentListener: AdCallback? = null
    /**
     * Filled lazily from CAS.getManager() by getManager when still null.
     */
    private var bannerManager: MediationManager? = null

    /**
     * Every constructor replaces this through setup, except when the given position is Undefined.
     */
    private var bannerPosition: AdPosition = AdPosition.TopLeft
    private var refreshAdaptiveSize = true

    /**
     * True from the call to manager.show until unregisterBanner or onClosed; it blocks duplicate
     * shows and gates both unregistering and orientation handling.
     */
    private var isShowRequested = false

    constructor(context: Context) : super(context) {
        // No size is passed, so the manager keeps its current banner size.
        setup(context, null, AdPosition.Center, null)
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        // The BannerView is being instantiated from an XML file.
        readAttributes(context, attrs, 0)
    }

    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int
    ) : super(context, attrs, defStyleAttr) {
        readAttributes(context, attrs, defStyleAttr)
    }

    /**
     * A null manager here makes getManager fall back to CAS.getManager().
     */
    constructor(context: Context, manager: MediationManager?, position: AdPosition) : super(
        context
    ) {
        setup(context, manager, position, null)
    }

    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        // isShown is true only when this view and all its ancestors are visible and attached to a
        // window.
        val isShown = isShown
        if (CASLog.isDebug) {
            Log.d("CAS", "BannerView.onVisibilityChanged $visibility isShown $isShown")
        }
        if (isShown) {
            showBanner()
        } else {
            unregisterBanner()
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        if (CASLog.isDebug) {
            Log.d("CAS", "BannerView.onWindowVisibilityChanged $visibility")
        }
        super.onWindowVisibilityChanged(visibility)
        // Both conditions are needed; any other combination releases the banner.
        if (visibility == VISIBLE && isShown) {
            showBanner()
        } else {
            unregisterBanner()
        }
    }

    override fun onAttachedToWindow() {
        if (CASLog.isDebug) {
            Log.d("CAS", "BannerView.onAttachedToWindow")
        }
        super.onAttachedToWindow()
        // A hidden view is not registered here; a later visibility change picks it up.
        if (isShown) {
            showBanner()
        }
    }

    override fun onDetachedFromWindow() {
        if (CASLog.isDebug) {
            Log.d("CAS", "BannerView.onDetachedFromWindow")
        }
        super.onDetachedFromWindow()
        unregisterBanner()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        if (newConfig != null) {
            if (CASLog.isDebug) {
                Log.d(
                    "CAS",
                    "BannerView.onConfigurationChanged $id to ${newConfig.orientation}"
                )
            }
            // Checks only this view's own visibility flag, not its ancestors'.
            if (visibility == VISIBLE) onOrientationChanged(newConfig.orientation)
        }
    }

    override fun onShown(ad: AdStatusHandler) {
        // Reapplies the current gravity once the ad is shown, so the ad's container gets it.
        applyGravity(gravity)
        getListener()?.onShown(ad)
    }

    override fun onClicked() {
        getListener()?.onClicked()
    }

    override fun onShowFailed(message: String) {
        getListener()?.onShowFailed(message)
    }

    override fun onComplete() {
        getListener()?.onComplete()
    }

    override fun onClosed() {
        // Clearing the flag lets the next visibility event issue a fresh show request.
        isShowRequested = false
        getListener()?.onClosed()
    }

    override fun setGravity(gravity: Int) {
        // Runs before super, so this.gravity still holds the old value; setting the same gravity
        // again skips applyGravity.
        if (gravity != this.gravity) applyGravity(gravity)
        super.setGravity(gravity)
    }

    /**
     * Return the manager of ads for showing banner ads.
     * @return interface for interaction with ads
     */
    open fun getManager(): MediationManager? {
        if (bannerManager == null) {
            // If CAS.getManager() returns null, the field stays null and the next call tries
            // again.
            bannerManager = CAS.getManager()
        }
        return bannerManager
    }

    /**
     * Set manager of ads for showing banner ads.
     */
    open fun setManager(manager: MediationManager?) {
        bannerManager = manager
    }

    /**
     * Anchor of the view on the visible area of the device screen.
     * Default AdPosition.TopLeft
     * @return anchor position
     */
    open fun getPosition(): AdPosition {
        return bannerPosition
    }

    /**
     * Anchor of the view on the visible area of the device screen.
     * Default AdPosition.TopLeft
     * @param position - anchor position
     */
    open fun setPosition(position: AdPosition) {
        // Undefined is ignored, so both the position and the gravity stay unchanged.
        if (position != AdPosition.Undefined) {
            bannerPosition = position
            // Gravity is set in a CASHandler.main block, and that assignment goes through
            // setGravity and then applyGravity.
            CASHandler.main {
                // For example, BottomCenter becomes BOTTOM or CENTER_HORIZONTAL.
                gravity = when (bannerPosition) {
                    AdPosition.TopLeft -> Gravity.TOP or Gravity.START
                    AdPosition.TopCenter -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
                    AdPosition.TopRight -> Gravity.TOP or Gravity.END
                    AdPosition.Center -> Gravity.CENTER
                    AdPosition.BottomLeft -> Gravity.BOTTOM or Gravity.START
                    AdPosition.BottomCenter -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
                    AdPosition.BottomRight -> Gravity.BOTTOM or Gravity.END
                    AdPosition.Undefined -> Gravity.CENTER
                }
            }
        }
    }

    /**
     * Sets the banner's event listener.
     * @param listener for tracking events.
     */
    open fun setListener(listener: AdCallback?) {
        currentListener = listener
    }

    open fun getListener(): AdCallback? {
        return currentListener
    }

    /**
     * Enable banner refresh size for adaptive banner when changing screen orientation.
     */
    open fun isRefreshAdaptiveSizeWhenChangingOrientation(): Boolean {
        return refreshAdaptiveSize
    }

    /**
     * Enable banner refresh size for adaptive banner when changing screen orientation.
     * If enabled, banner will be rebuilt with adaptive size
     * for new orientation with delay.
     * Default is enabled.
     */
    open fun setRefreshAdaptiveSizeWhenChangingOrientation(enabled: Boolean) {
        refreshAdaptiveSize = enabled
    }

    private fun unregisterBanner() {
        // Acts once per show request; repeated hide or detach events do nothing further.
        if (isShowRequested) {
            isShowRequested = false
            val manager = getManager()
            if (manager != null) {
                (manager as MediationManagerImpl).removeBanner(this)
            }
        }
    }

    private fun readAttributes(context: Context, attrs: AttributeSet?, defStyleAttr: Int) {
        // These defaults apply when no attributes are given or an attribute is missing.
        var bsize = AdSize.getDefault()
        var position = AdPosition.Center
        if (attrs != null) {
            val styled = context.obtainStyledAttributes(
                attrs,
                R.styleable.CASBannerView,
                defStyleAttr,
                0
            )
            val sizeId =
                styled.getInt(R.styleable.CASBannerView_bannerSize, 0)
            // 0 means the size attribute was not set, so the default size is kept.
            if (sizeId != 0) {
                bsize = when (sizeId) {
                    2 -> AdSize.BANNER
                    4 -> AdSize.LEADERBOARD
                    5 -> AdSize.MEDIUM_RECTANGLE

                    3 -> {
                        // In the layout editor a fixed BANNER is used for the preview instead of
                        // measuring an adaptive size.
                        if (isInEditMode) AdSize.BANNER else AdSize.getAdaptiveBannerInContainer(this)
                    }

                    1 -> AdSize.getSmartBanner(context)
                    else -> AdSize.getDefault()
                }
            }
            val positionId = styled.getInt(
                R.styleable.CASBannerView_bannerPosition,
                position.ordinal
            )
            // A missing attribute returns Center's ordinal and leaves the position unchanged; any
            // other value indexes AdPosition by its ordinal.
            if (positionId != position.ordinal) {
                position = AdPosition.values()[positionId]
            }
            styled.recycle()
        }
        setup(context, null, position, bsize)
    }

    private fun setup(
        context: Context,
        manager: MediationManager?,
        position: AdPosition,
        bsize: AdSize?
    ) {
        setManager(manager)
        setPosition(position)
        // A size is pushed to the manager only when given; the plain and manager constructors pass
        // null.
        if (bsize != null) getManager()?.setBannerSize(bsize)
        // In the editor a placeholder is drawn and no ad is requested.
        if (isInEditMode) {
            showEditorPlaceholder(context, bsize ?: AdSize.getDefault())
        } else {
            if (isShown) {
                showBanner()
            }
        }
    }

    private fun showEditorPlaceholder(context: Context, bannerSize: AdSize) {
        val debugName = TextView(context)
        debugName.setBackgroundColor(Color.rgb(0, 196, 147))
        debugName.setTextColor(Color.BLACK)
        debugName.text = "CAS Banner View"
        debugName.gravity = Gravity.CENTER
        // The placeholder is sized to the banner's pixel dimensions, so the preview matches the
        // real layout.
        addView(
            debugName,
            bannerSize.widthPixels(context),
            bannerSize.heightPixels(context)
        )
    }

    /**
     * @return true if there was a change in refreshing the banner
     */
    private fun onOrientationChanged(orientation: Int): Boolean {
        // Returning false here lets showBanner go on to make its first show request.
        if (!isShowRequested) {
            return false
        }
        val manager = getManager()
        return if (manager != null) {
            // A size that still fits the new orientation needs no refresh.
            if (manager.getBannerSize().isValidOrientation(orientation)) {
                false
            } else {
                // While refresh is blocked, this reports no change; showBanner then returns early
                // because isShowRequested is already true.
                if (manager is MediationManagerImpl && manager.isRefreshBlocked().get()) {
                    return false
                }
                if (CASLog.isDebug) {
                    Log.d(
                        "CAS",
                        "BannerView.orientation changed $id to $orientation waiting 1 sec"
                    )
                }
                manager.hideBanner()

                if (isRefreshAdaptiveSizeWhenChangingOrientation()) {
                    // After 1000 ms on the main thread, it sets an adaptive size measured from
                    // this container and calls showBanner again if the view is still shown.
                    CASHandler.main(1000L) {
                        getManager()?.setBannerSize(
                            AdSize.getAdaptiveBannerInContainer(this)
                        )
                        if (isShown) {
                            showBanner()
                        }
                    }
                } else {
                    Log.w(
                        "CAS",
                        "Screen orientation changed. " +
                                "Please set banner size for current orientation"
                    )
                }
                // True tells showBanner to skip its own show request for this pass.
                true
            }
        } else {
            false
        }
    }

    private fun showBanner() {
        // On a first show, isShowRequested is false, so onOrientationChanged returns false and the
        // request below is made.
        if (!onOrientationChanged(resources.configuration.orientation)) {
            if (isShowRequested) {
                return  // Don't do double a request for showing during refreshing banner
            }
            val manager = getManager()
            if (manager == null) {
                Log.e("CAS", "Displaying the banner is not possible because CAS was not initialized yet")
            } else {
                // The flag is set before show is called.
                isShowRequested = true
                manager.show(AdType.Banner, this)
            }
        }
    }

    private fun applyGravity(gravity: Int) {
        val manager = getManager() ?: return
        val bannerSize = manager.getBannerSize()
        // Only adaptive sizes get their gravity adjusted; a fixed or null size leaves the children
        // as they are.
        if (bannerSize == null || !bannerSize.isAdaptive) return
        // Walks the children from last to first; a RelativeLayout child takes the gravity
        // directly, and a FrameLayout child passes it to its first child's layout params.
        var i = childCount - 1
        while (i >= 0) {
            val container = getChildAt(i)
            when (container) {
                is RelativeLayout -> {
                    container.gravity = gravity
                }

                is FrameLayout -> {
                    if (container.childCount > 0) {
                        val ad = container.getChildAt(0)
                        val params = ad.layoutParams
                        if (params is FrameLayout.LayoutParams) {
                            params.gravity = gravity
                        }
                    }
                }
            }
            i--
        }
    }
}
