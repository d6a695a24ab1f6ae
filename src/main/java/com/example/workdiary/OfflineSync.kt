/*
 * Keeps a counter of locally queued writes in private SharedPreferences. markQueued adds one,
 * clear resets it to zero, and hasPending reports whether it is above zero. A missing key reads as
 * 0.
 */
package com.example.workdiary

import android.content.Context

object OfflineSync {
    private const val PREFS = "workdiary_offline"
    private const val KEY = "pending_local_writes"

    fun markQueued(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        p.edit().putInt(KEY, p.getInt(KEY, 0) + 1).apply()
    }

    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putInt(KEY, 0).apply()
    }

    fun hasPending(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getInt(KEY, 0) > 0
}
