// Stand-in for the Firebase Cloud Firestore API (DocumentReference): one document path in the
// in-memory database, for running and testing the app here.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.firestore.FirebaseFirestore.Op
import com.google.firebase.firestore.FirebaseFirestore.Write

class DocumentReference internal constructor(private val db: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(name: String): CollectionReference = CollectionReference(db, "$path/$name")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(DocumentSnapshot(this, db.read(path)))

    fun set(data: Map<String, Any?>): Task<Void> = db.commit(listOf(Write(path, Op.SET, data)))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        db.commit(listOf(Write(path, Op.MERGE, data)))

    fun update(data: Map<String, Any>): Task<Void> = db.commit(listOf(Write(path, Op.UPDATE, data)))

    fun update(field: String, value: Any?, vararg moreFieldsAndValues: Any?): Task<Void> =
        db.commit(listOf(Write(path, Op.UPDATE, fieldPairs(field, value, moreFieldsAndValues))))

    fun delete(): Task<Void> = db.commit(listOf(Write(path, Op.DELETE)))

    /** Delivers the document now and whenever it changes (exists() is false while it is missing). */
    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration {
        var first = true
        var last: Map<String, Any?>? = null
        return db.listen {
            val now = db.read(path)
            if (first || now != last) {
                first = false
                last = now
                listener.onEvent(DocumentSnapshot(this, now), null)
            }
        }
    }

    internal companion object {
        /** Turns update("a", 1, "b", 2) arguments into a field map. */
        fun fieldPairs(field: String, value: Any?, more: Array<out Any?>): Map<String, Any?> {
            require(more.size % 2 == 0) { "Field names and values must come in pairs" }
            val map = linkedMapOf(field to value)
            for (i in more.indices step 2) map[more[i] as String] = more[i + 1]
            return map
        }
    }
}
