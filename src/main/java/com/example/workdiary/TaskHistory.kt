/*
 * Records one event for a task as a new document in that task's events subcollection under the
 * tasks collection obtained from CompanyData, and returns without waiting for the write. Nothing
 * is written for a blank task id or when no user is signed in.
 */
package com.example.workdiary

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore

object TaskHistory {
    fun log(taskId: String, type: String, message: String) {
        if (taskId.isBlank()) return
        val user = FirebaseAuth.getInstance().currentUser ?: return
        // The author is the part of the email before @, or Uživatel when the email is missing or
        // that part is blank.
        val author = user.email?.substringBefore('@')?.takeIf { it.isNotBlank() } ?: "Uživatel"
        CompanyData.collection(FirebaseFirestore.getInstance(), "tasks")
            .document(taskId)
            .collection("events")
            .add(
                mapOf(
                    "type" to type,
                    "message" to message,
                    "author" to author,
                    "authorUid" to user.uid,
                    "createdAt" to FieldValue.serverTimestamp(),
                    "timestamp" to System.currentTimeMillis()
                )
            )
    }
}
