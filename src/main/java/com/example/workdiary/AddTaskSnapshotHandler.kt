/*
 * Checks a new task's target time against approved absence records before saving it. An approved
 * record whose worker matches one of the task's workers, and whose dateFrom..dateTo range contains
 * the target time, adds a line. If any line exists, a dialog offers three choices: save anyway,
 * pick another date or choose other workers. Otherwise the activity saves the task at once.
 */
package com.example.workdiary

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.firestore.QuerySnapshot

internal class AddTaskSnapshotHandler(
    private val worker: String,
    private val activity: MainActivity,
    private val text: String,
    private val note: String,
    private val checklist: List<Map<String, Any>>,
    private val targetTaskTime: Long
) : (QuerySnapshot) -> Unit {
    override fun invoke(snapshot: QuerySnapshot) {
        // Several workers are joined with " + ", so "Jana + Petr" becomes ["Jana", "Petr"], and an
        // absence of either one collides.
        val workers = worker.split(" + ").map { it.trim() }
        val hits = mutableListOf<String>()

        for (doc in snapshot.documents) {
            if (doc.getString("status") != "approved") continue

            val workerName = doc.getString("worker")?.trim().orEmpty()
            if (!workers.any { it.equals(workerName, ignoreCase = true) }) continue

            val dateFrom = activity.getCalendarTime(doc.getString("dateFrom").orEmpty())
            val dateTo = activity.getCalendarTime(doc.getString("dateTo").orEmpty())

            // A zero time marks a date that is missing or did not parse, so such records are
            // skipped instead of compared.
            if (targetTaskTime == 0L || dateFrom == 0L || dateTo == 0L) continue

            // Both ends of the range are inclusive, so a target equal to dateTo still collides.
            if (targetTaskTime in dateFrom..dateTo) {
                val reason = doc.getString("reason") ?: "Volno"
                hits.add("🏖️ $workerName – $reason")
            }
        }

        if (hits.isNotEmpty()) {
            // Only the collision path calls resetAddButton; the direct save below does not.
            activity.resetAddButton()
            MaterialAlertDialogBuilder(activity)
                .setTitle("⚠ Kolize s dovolenou")
                .setMessage(hits.joinToString("\n") + "\n\nCo chceš udělat?")
                .setPositiveButton("Přesto uložit") { _, _ ->
                    activity.saveNewTaskNow(
                        text,
                        worker,
                        note,
                        checklist,
                        targetTaskTime
                    )
                }
                .setNeutralButton("Změnit termín") { _, _ ->
                    activity.btnPickDate?.performClick()
                }
                .setNegativeButton("Změnit pracovníka") { _, _ ->
                    activity.showWorkerMultiSelect()
                }
                .show()
        } else {
            activity.saveNewTaskNow(text, worker, note, checklist, targetTaskTime)
        }
    }
}
