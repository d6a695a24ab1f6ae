// Stand-in for the Firebase Cloud Firestore API (FirebaseFirestore): an in-memory database
// shared by the whole process, for running and testing the app here.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.Date

class FirebaseFirestore private constructor() {
    private val lock = Any()
    // Document path ("tasks/abc", "companies/x/tasks/abc") -> fields.
    private val docs = HashMap<String, MutableMap<String, Any?>>()
    private val live = mutableListOf<Live>()

    fun collection(path: String): CollectionReference = CollectionReference(this, path)

    fun batch(): WriteBatch = WriteBatch(this)

    /** Drops all data and all snapshot listeners (used by tests between tests). */
    fun reset() {
        synchronized(lock) {
            docs.clear()
            live.clear()
        }
    }

    internal enum class Op { SET, MERGE, UPDATE, DELETE }

    internal class Write(val path: String, val op: Op, val data: Map<String, Any?> = emptyMap())

    /** Applies the writes in order, or none of them when an update's document is missing. */
    internal fun commit(writes: List<Write>): Task<Void> {
        synchronized(lock) {
            val exists = HashMap<String, Boolean>()
            for (w in writes) {
                val present = exists[w.path] ?: docs.containsKey(w.path)
                if (w.op == Op.UPDATE && !present) {
                    val message = "NOT_FOUND: No document to update: ${w.path}"
                    return Tasks.forException<Void>(FirebaseFirestoreException(message))
                }
                exists[w.path] = w.op != Op.DELETE
            }
            for (w in writes) {
                val fields = copyFields(w.data)
                when (w.op) {
                    Op.SET -> docs[w.path] = fields
                    Op.MERGE, Op.UPDATE -> docs.getOrPut(w.path) { LinkedHashMap() }.putAll(fields)
                    Op.DELETE -> docs.remove(w.path)
                }
            }
        }
        post { synchronized(lock) { live.toList() }.forEach { it.refreshIfLive() } }
        return Tasks.forResult<Void>(null)
    }

    /** A copy of the document's fields, or null when it does not exist. */
    internal fun read(path: String): Map<String, Any?>? =
        synchronized(lock) { docs[path]?.let { copyFields(it) } }

    /** Copies of the direct documents of a collection path, as (document path, fields). */
    internal fun readCollection(collectionPath: String): List<Pair<String, Map<String, Any?>>> {
        val prefix = "$collectionPath/"
        return synchronized(lock) {
            docs.filterKeys { it.startsWith(prefix) && '/' !in it.substring(prefix.length) }
                .map { (path, fields) -> path to copyFields(fields) }
        }
    }

    /** Registers a listener; [refresh] runs on the main thread now and after every write. */
    internal fun listen(refresh: () -> Unit): ListenerRegistration {
        val l = Live(refresh)
        synchronized(lock) { live.add(l) }
        post { l.refreshIfLive() }
        return l
    }

    private inner class Live(private val refresh: () -> Unit) : ListenerRegistration {
        override fun remove() {
            synchronized(lock) { live.remove(this) }
        }

        fun refreshIfLive() {
            if (synchronized(lock) { this in live }) refresh()
        }
    }

    private fun post(block: () -> Unit) {
        Handler(Looper.getMainLooper()).post { block() }
    }

    companion object {
        private val instance = FirebaseFirestore()

        fun getInstance(): FirebaseFirestore = instance

        /**
         * Deep copy of a value as stored: maps and lists are copied, Int/Short/Byte become Long,
         * Float becomes Double and the serverTimestamp marker becomes the current time.
         */
        internal fun copyValue(value: Any?): Any? = when (value) {
            is FieldValue -> Date()
            is Map<*, *> -> LinkedHashMap<String, Any?>().also { m ->
                value.forEach { (k, v) -> m[k.toString()] = copyValue(v) }
            }
            is List<*> -> value.map { copyValue(it) }
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Date -> Date(value.time)
            else -> value
        }

        internal fun copyFields(fields: Map<String, Any?>): MutableMap<String, Any?> =
            LinkedHashMap<String, Any?>().also { m -> fields.forEach { (k, v) -> m[k] = copyValue(v) } }
    }
}
