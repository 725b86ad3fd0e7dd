// Stand-in for the ads library's log switch.
package com.cleversolutions.internal

import com.cleversolutions.ads.android.CAS

object CASLog {
    val isDebug: Boolean
        get() = CAS.settings.debugMode
}
