// Stand-in for the Firebase Cloud Firestore API (CollectionReference): a collection path in the
// in-memory database, for running and testing the app here.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class CollectionReference internal constructor(db: FirebaseFirestore, path: String) : Query(db, path) {
    val id: String get() = collectionPath.substringAfterLast('/')

    fun document(id: String): DocumentReference = DocumentReference(db, "$collectionPath/$id")

    /** A reference with a new 20-character random alphanumeric id. */
    fun document(): DocumentReference = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val ref = document()
        ref.set(data)
        return Tasks.forResult(ref)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}
