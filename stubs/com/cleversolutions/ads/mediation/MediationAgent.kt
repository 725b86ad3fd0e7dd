// Stand-in for the ads library's network adapter: one placeholder network, with no network behind it.
package com.cleversolutions.ads.mediation

import com.cleversolutions.ads.AdStatusHandler
import com.cleversolutions.ads.AdType
import com.cleversolutions.ads.android.CAS

class MediationAgent(private val type: AdType, private val identifier: String) : AdStatusHandler {
    /** 0 no ad, 1 an ad is loaded. */
    var currStatus = 0

    /** An ignored network is skipped by loads. */
    var isIgnored = false
        private set

    override fun getAdType() = type

    override fun getIdentifier() = identifier

    override fun toggleIgnoreMode() {
        isIgnored = !isIgnored
    }

    fun isAdCached() = currStatus == 1

    fun getError() = if (isIgnored) "Ignored" else ""

    fun getVersionInfo() = CAS.getSDKVersion()
}
