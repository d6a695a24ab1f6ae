/*
 * Takes the creator name from the fetched document, trimmed, and passes it with the task map to
 * saveTaskWithCreatorSave. A missing or blank name is replaced by the fallback.
 */
package com.example.workdiary

import com.google.firebase.firestore.DocumentSnapshot

internal class SaveTaskWithCreatorCallback(
    private val fallback: String,
    private val taskMap: HashMap<String, Any>,
    private val activity: MainActivity
) : (DocumentSnapshot) -> Unit {
    override fun invoke(doc: DocumentSnapshot) {
        val realName = doc.getString("name")?.trim()
            ?.takeIf { it.isNotBlank() }
        saveTaskWithCreatorSave(taskMap, activity, realName ?: fallback)
    }
}
