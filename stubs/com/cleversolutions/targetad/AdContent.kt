// Stand-in for the ads library's full-screen content: the unit, its caches and the placeholder page.
package com.cleversolutions.targetad

import android.content.Context
import android.webkit.WebView
import com.cleversolutions.ads.AdCallback
import com.cleversolutions.ads.AdStatusHandler

class AdException(message: String) : Exception(message)

/** One full-screen show: the network that serves it and the game's callback. */
open class AdContent(
    private val unit: AdUnit?,
    val agent: AdStatusHandler,
    val callback: AdCallback?,
    val rewarded: Boolean
) {
    fun unit() = unit
}

/** The page that the screen shows and the link that its install button opens. */
class AdPayload(
    unit: AdUnit?,
    agent: AdStatusHandler,
    callback: AdCallback?,
    rewarded: Boolean,
    val page: String,
    val link: String
) : AdContent(unit, agent, callback, rewarded)

/** The caches of one content: a playable one (type 8) until it is cleared. */
class AdUnit(context: Context) {
    private val caches = mutableMapOf(8 to AdCache(context, this, 8))

    fun cacheFor(type: Int) = caches[type]

    internal fun remove(cache: AdCache) {
        caches.remove(cache.type)
    }
}

class AdCache(private val context: Context, private val unit: AdUnit, val type: Int) {
    private val listeners = mutableSetOf<AdContent>()

    val typeName get() = if (type == 8) "Playable" else "Type $type"

    /** The contents that use this cache. */
    fun listeners(): MutableSet<AdContent> = listeners

    /** A WebView with the payload's page; a payload without a page has none. */
    fun createHandler(payload: AdPayload): Any? {
        if (payload.page.isEmpty()) return null
        return WebView(context).apply { loadDataWithBaseURL(null, payload.page, "text/html", "UTF-8", null) }
    }

    /** Drops the cache from its unit; the code, message and cause tell why, and are not kept. */
    @Suppress("UNUSED_PARAMETER")
    fun clear(code: Int, message: String, cause: Throwable?) {
        listeners.clear()
        unit.remove(this)
    }
}
