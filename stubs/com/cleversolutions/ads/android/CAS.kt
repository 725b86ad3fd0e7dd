// Stand-in for the ads library's entry point.
package com.cleversolutions.ads.android

import android.content.Context
import com.cleversolutions.ads.MediationManager
import com.cleversolutions.ads.OnInitializationListener
import com.cleversolutions.internal.MediationManagerImpl
import com.cleversolutions.internal.g

object CAS {
    @JvmStatic
    val settings = g()

    private var manager: MediationManager? = null

    /**
     * Makes the manager with the types of the mask enabled. Its networks are placeholders, so demo
     * mode changes nothing.
     */
    @JvmStatic
    fun initialize(
        context: Context,
        managerID: String?,
        adTypes: Int,
        @Suppress("UNUSED_PARAMETER") demoMode: Boolean,
        onInit: OnInitializationListener?
    ): MediationManager {
        val created = MediationManagerImpl(context.applicationContext, managerID ?: context.packageName, adTypes)
        manager = created
        onInit?.onInitialization(true, null)
        return created
    }

    /** The manager made last. */
    @JvmStatic
    fun getManager() = manager

    /**
     * A fixed string in this stub, unlike the library, which reports its own version.
     */
    @JvmStatic
    fun getSDKVersion() = "1.0-stub"
}
