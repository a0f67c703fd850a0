/*
 * Debug logging of the mediation, through android.util.Log priorities.
 */
package com.velvovik.mediation

import android.util.Log
import com.velvovik.mediation.api.MediationAdFactory

/** Warnings and errors are always logged; lower priorities only with dev logs enabled. */
fun isDebugLogEnabled(obj: Any, level: Int): Boolean {
    return level >= Log.WARN || MediationAdFactory.isDevLogsEnabled
}

/** Logs [message] under the CAS tag, prefixed with the class of the caller. */
fun Any.debug(message: String, level: Int) {
    if (isDebugLogEnabled(this, level)) {
        Log.println(level, "CAS", javaClass.simpleName + ": " + message)
    }
}
