// Stand-in for the Firebase Cloud Firestore API (WriteBatch): collects writes and applies them
// all at once to the in-memory database, for running and testing the app here.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.firestore.FirebaseFirestore.Op
import com.google.firebase.firestore.FirebaseFirestore.Write

class WriteBatch internal constructor(private val db: FirebaseFirestore) {
    private val writes = mutableListOf<Write>()

    fun set(ref: DocumentReference, data: Map<String, Any?>): WriteBatch =
        add(Write(ref.path, Op.SET, data))

    fun set(ref: DocumentReference, data: Map<String, Any?>, options: SetOptions): WriteBatch =
        add(Write(ref.path, Op.MERGE, data))

    fun update(ref: DocumentReference, data: Map<String, Any>): WriteBatch =
        add(Write(ref.path, Op.UPDATE, data))

    fun update(
        ref: DocumentReference,
        field: String,
        value: Any?,
        vararg moreFieldsAndValues: Any?
    ): WriteBatch =
        add(Write(ref.path, Op.UPDATE, DocumentReference.fieldPairs(field, value, moreFieldsAndValues)))

    /** Applies all writes in order; if an update's document is missing, none is applied and it fails. */
    fun commit(): Task<Void> = db.commit(writes.toList())

    private fun add(write: Write): WriteBatch {
        writes.add(write)
        return this
    }
}
