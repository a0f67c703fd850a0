/*
 * Runs the mediation's work on the main looper or on a background thread.
 */
package com.velvovik.sdk.base

import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors

object CASHandler {
    private val main by lazy { Handler(Looper.getMainLooper()) }
    private val io = Executors.newCachedThreadPool { task ->
        Thread(task, "CAS IO").apply { isDaemon = true }
    }

    /** Runs [task] on the main looper after [delayMs]. */
    fun post(delayMs: Int, task: Runnable) {
        main.postDelayed(task, delayMs.toLong())
    }

    /** Runs [task] on a background thread. */
    fun postIO(task: Runnable) {
        io.execute(task)
    }

    /** Drops [task] if it waits on the main looper. */
    fun cancel(task: Runnable) {
        main.removeCallbacks(task)
    }
}
