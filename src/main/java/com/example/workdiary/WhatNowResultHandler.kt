/*
 * Ranks the user's open tasks and shows the top six in a dialog. A document is dropped if it is
 * deleted, done, waiting or not assigned to myName. Each remaining task gets a score from its
 * priority, due time and the outdoor weather, plus a reason label. The rows are sorted by
 * descending score and numbered in the message.
 */
package com.example.workdiary

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.firestore.QuerySnapshot

internal class WhatNowResultHandler(
    private val activity: MainActivity,
    private val myName: String
) : (QuerySnapshot) -> Unit {
    override fun invoke(snap: QuerySnapshot) {
        val now = System.currentTimeMillis()

        val rows = snap.documents.mapNotNull { doc ->
            if (doc.getBoolean("deleted") == true) return@mapNotNull null
            if (doc.getBoolean("isDone") == true) return@mapNotNull null

            val worker = doc.getString("worker").orEmpty()
            val workers = worker.split(" + ").map { it.trim() }
            // A blank myName skips this filter, so every open task qualifies.
            if (myName.isNotBlank() && workers.none { it.equals(myName, ignoreCase = true) }) {
                return@mapNotNull null
            }

            val workStatus = doc.getString("workStatus") ?: "new"
            if (workStatus.startsWith("waiting_")) return@mapNotNull null

            // A numeric dueTimestamp is used as is. When it is absent or not a number, the date
            // string is parsed instead, which may give 0.
            val due = doc.get("dueTimestamp")?.let {
                when (it) {
                    is Number -> it.toLong()
                    else -> activity.getCalendarTime(doc.getString("date").orEmpty())
                }
            } ?: activity.getCalendarTime(doc.getString("date").orEmpty())

            val priority = doc.getString("priority") ?: "Normální"
            val outdoor = doc.getBoolean("outdoorWork") == true

            // Base score by priority
            var score = 100

            when (priority) {
                "Urgentní" -> score = 1000
                "Důležité", "Důležitá" -> score = 500
            }

            // Example: an overdue Urgentní task scores 1000 + 800 = 1800, and a Normální task due
            // within a day scores 100 + 300 = 400. A due time of 0 gets no bonus.
            if (due in 1..now) {
                score += 800
            } else if (due <= now + MainActivity.DAY_MILLIS && due >= now + 1L) {
                score += 300
            }

            // Only the first weather day is checked, and with no weather data there is no penalty.
            if (outdoor && activity.weatherDays.firstOrNull()?.badForOutdoor == true) {
                score -= 350
            }

            // The first matching case wins, so an overdue urgent task is labelled urgent.
            val reason = when {
                priority == "Urgentní" -> "🔴 urgentní"
                due in 1..now -> "⚠️ po termínu"
                due <= now + MainActivity.DAY_MILLIS && due >= now + 1L -> "🟠 dnes"
                outdoor -> "🌤️ venkovní práce"
                else -> "🟢 připraveno"
            }

            val taskTextValue = doc.getString("text") ?: "Úkol"
            Triple(score, taskTextValue, reason)
        }
            .sortedWith(WhatNowScoreComparator())
            .take(6)

        val message =
            if (rows.isEmpty()) {
                "Teď nemáš žádný vhodný přidělený úkol. Úkoly čekající na materiál nebo servis sem nezařazuji."
            } else {
                rows.mapIndexed { idx, row -> "${idx + 1}. ${row.second}  •  ${row.third}" }
                    .joinToString("\n\n")
            }

        MaterialAlertDialogBuilder(activity)
            .setTitle("🎯 Co mám teď dělat?")
            .setMessage(message)
            .setPositiveButton("Rozumím", null)
            .show()
    }
}
