// Stand-in for the Firebase Cloud Firestore API (Query): filters, sorts and limits the in-memory
// documents of one collection, for running and testing the app here.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val maxCount: Long? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(db, collectionPath, filters + (field to FirebaseFirestore.copyValue(value)), orders, maxCount)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(db, collectionPath, filters, orders + (field to direction), maxCount)

    fun limit(n: Long): Query = Query(db, collectionPath, filters, orders, n)

    fun get(): Task<QuerySnapshot> {
        val docs = results()
        // This stub returns a Task that has already completed, while the real Firestore client
        // completes the Task later, after reading its cache or the server.
        return Tasks.forResult(QuerySnapshot(docs, changes(emptyList(), docs)))
    }

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration {
        var last: List<QueryDocumentSnapshot>? = null
        return db.listen {
            val now = results()
            val prev = last
            if (prev == null || prev.map { it.id to it.fields } != now.map { it.id to it.fields }) {
                last = now
                listener.onEvent(QuerySnapshot(now, changes(prev.orEmpty(), now)), null)
            }
        }
    }

    /** The current result: matching documents, ordered (by id when unordered), then limited. */
    private fun results(): List<QueryDocumentSnapshot> {
        var docs = db.readCollection(collectionPath)
            .filter { (_, fields) ->
                filters.all { (f, v) -> fields.containsKey(f) && valuesEqual(fields[f], v) } &&
                    orders.all { (f, _) -> fields.containsKey(f) }
            }
            .sortedBy { it.first }
        // Stable sorts from the last key to the first give a sort by all keys, ties by id.
        for ((field, direction) in orders.reversed()) {
            val sign = if (direction == Direction.DESCENDING) -1 else 1
            docs = docs.sortedWith(Comparator<Pair<String, Map<String, Any?>>> { a, b ->
                sign * compareFieldValues(a.second[field], b.second[field])
            })
        }
        val limited = if (maxCount != null) docs.take(maxCount.toInt()) else docs
        return limited.map { (path, fields) -> QueryDocumentSnapshot(DocumentReference(db, path), fields) }
    }

    /** Changes from [prev] to [now]: REMOVED first, then ADDED and MODIFIED in result order. */
    private fun changes(
        prev: List<QueryDocumentSnapshot>,
        now: List<QueryDocumentSnapshot>
    ): List<DocumentChange> {
        val before = prev.associateBy { it.id }
        val nowIds = now.map { it.id }.toSet()
        val removed = prev.filter { it.id !in nowIds }
            .map { DocumentChange(DocumentChange.Type.REMOVED, it) }
        val current = now.mapNotNull { doc ->
            val old = before[doc.id]
            when {
                old == null -> DocumentChange(DocumentChange.Type.ADDED, doc)
                old.fields != doc.fields -> DocumentChange(DocumentChange.Type.MODIFIED, doc)
                else -> null
            }
        }
        return removed + current
    }

    private companion object {
        fun valuesEqual(a: Any?, b: Any?): Boolean =
            if (a is Number && b is Number) compareNumbers(a, b) == 0 else a == b

        fun compareNumbers(a: Number, b: Number): Int =
            if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo(b.toDouble())

        // Order between types: null, booleans, numbers, dates, strings, anything else.
        fun rank(v: Any?): Int = when (v) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Date -> 3
            is String -> 4
            else -> 5
        }

        fun compareFieldValues(a: Any?, b: Any?): Int {
            val r = rank(a).compareTo(rank(b))
            if (r != 0) return r
            return when {
                a is Boolean && b is Boolean -> a.compareTo(b)
                a is Number && b is Number -> compareNumbers(a, b)
                a is Date && b is Date -> a.compareTo(b)
                // In this stub, two values of any other type (such as lists or maps) compare as
                // equal, and two non-null values of the same rank but different classes also tie.
                // Real Firestore orders every supported type by a fixed type order and then by
                // value.
                a is String && b is String -> a.compareTo(b)
                else -> 0
            }
        }
    }
}
