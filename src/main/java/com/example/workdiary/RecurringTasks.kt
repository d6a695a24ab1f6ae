/*
 * Reads a task document and, when its repeat mode asks for it and no follow-up exists yet, writes
 * a copy due one interval later into the same tasks collection. All of the work runs inside
 * Firestore success callbacks, so the call returns before any read or write finishes. The copy
 * keeps the source's fields except completion and approval data, which are removed, and status
 * fields, which are reset. After the copy is added, the source is flagged with nextRepeatCreated
 * and a history entry is logged under the source task's id.
 */
package com.example.workdiary

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

object RecurringTasks {

    fun createNextIfNeeded(taskId: String) {
        val db = FirebaseFirestore.getInstance()

        CompanyData.collection(db, "tasks").document(taskId)
            .get()
            .addOnSuccessListener { doc ->
                val mode = doc.getString("repeatMode") ?: "Neopakovat"
                // The source gets this flag only after a successful copy, so once it is stored,
                // later calls for the same task make no further copies.
                val alreadyCreated = doc.getBoolean("nextRepeatCreated") == true

                if (mode == "Neopakovat" || alreadyCreated) return@addOnSuccessListener

                // Without a due time there is nothing to shift, so no copy is made.
                val oldDueTimestamp = doc.getLong("dueTimestamp") ?: return@addOnSuccessListener

                val nextCalendar = Calendar.getInstance().apply {
                    timeInMillis = oldDueTimestamp
                }

                // The interval is added to the old due time, not to now, so the series keeps its
                // schedule; Calendar clamps month overflow, e.g. 31 January plus one month gives
                // the last day of February.
                when (mode) {
                    "Každý den" -> nextCalendar.add(Calendar.DAY_OF_YEAR, 1)
                    "Každý týden" -> nextCalendar.add(Calendar.DAY_OF_YEAR, 7)
                    "Každých 14 dní" -> nextCalendar.add(Calendar.DAY_OF_YEAR, 14)
                    "Každý měsíc" -> nextCalendar.add(Calendar.MONTH, 1)
                    else -> return@addOnSuccessListener
                }

                val data = doc.data?.toMutableMap() ?: return@addOnSuccessListener

                data.remove("doneBy")
                data.remove("doneByNames")
                data.remove("approvedBy")
                data.remove("approvedAt")
                data.remove("completedAt")

                data["isDone"] = false
                data["deleted"] = false

                data["taskStatus"] = "active"
                data["workStatus"] = "new"
                data["workStatusLabel"] = "Nový"

                data["dueTimestamp"] = nextCalendar.timeInMillis
                data["date"] = SimpleDateFormat(
                    MainActivity.DATE_TIME_PATTERN,
                    Locale.getDefault()
                ).format(nextCalendar.time)

                data["timestamp"] = System.currentTimeMillis()
                data["createdAt"] = FieldValue.serverTimestamp()

                data["repeatedFromTaskId"] = taskId

                CompanyData.collection(db, "tasks").add(data)
                    .addOnSuccessListener { newDoc ->
                        CompanyData.collection(db, "tasks").document(taskId)
                            .update("nextRepeatCreated", true)

                        TaskHistory.log(
                            taskId,
                            "repeat",
                            "🔁 Vytvořen další opakovaný úkol: ${data["date"]}"
                        )
                    }
            }
    }
}
