// Stand-in for the ads library's banner view: the concrete InternalBannerLogic.
package com.cleversolutions.ads.android

import android.content.Context
import android.util.AttributeSet
import com.cleversolutions.ads.AdPosition
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.internal.InternalBannerLogic

class CASBannerView : InternalBannerLogic {
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, manager: MediationManager?, position: AdPosition) :
            super(context, manager, position)
}
