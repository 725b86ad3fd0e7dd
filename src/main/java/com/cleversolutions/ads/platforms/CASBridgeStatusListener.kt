/*
 * Each call carries one network's type, name, state, readiness and error.
 */
package com.cleversolutions.ads.platforms

import androidx.annotation.Keep

/**
 * Implemented by the game to get each mediation status change as JSON.
 */
@Keep
interface CASBridgeStatusListener {
    fun onAdStatusChanged(status: String)
}
