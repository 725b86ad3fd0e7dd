// Stand-in for the ads library's scheduler: the main thread and the library's own thread.
package com.cleversolutions.basement

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper

object CASHandler {
    private val handler: Handler by lazy { Handler(HandlerThread("CASHandler").apply { start() }.looper) }

    /** The library's own thread. */
    internal val looper: Looper get() = handler.looper

    @JvmStatic
    fun main(action: Runnable) = main(0L, action)

    @JvmStatic
    fun main(delayMillis: Long, action: Runnable) = schedule(Handler(Looper.getMainLooper()), delayMillis, action)

    /** Later, on the library's thread. */
    @JvmStatic
    fun post(action: Runnable) = schedule(handler, 0L, action)

    /** At once when already on the library's thread, else queued there. */
    @JvmStatic
    fun selft(action: Runnable): CASJob {
        if (Looper.myLooper() != handler.looper) return post(action)
        action.run()
        return CASJob(handler, action)
    }

    private fun schedule(target: Handler, delayMillis: Long, action: Runnable): CASJob {
        target.postDelayed(action, delayMillis)
        return CASJob(target, action)
    }
}

class CASJob internal constructor(private val handler: Handler, private val action: Runnable) {
    /** Drops the action if it has not run yet. */
    fun cancel() = handler.removeCallbacks(action)
}
