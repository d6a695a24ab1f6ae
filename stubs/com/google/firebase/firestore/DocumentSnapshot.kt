// Stand-in for the Firebase Cloud Firestore API (DocumentSnapshot): a copy of one in-memory
// document at the time it was read, for running and testing the app here.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    /** The document's fields, or null when it does not exist. */
    internal val fields: Map<String, Any?>?
) {
    val id: String get() = reference.id

    fun exists(): Boolean = fields != null

    /** A copy of all fields, or null when the document does not exist. */
    @Suppress("UNCHECKED_CAST")
    val data: Map<String, Any>? get() = fields?.let { FirebaseFirestore.copyFields(it) as Map<String, Any> }

    fun get(field: String): Any? = FirebaseFirestore.copyValue(fields?.get(field))

    fun contains(field: String): Boolean = fields?.containsKey(field) == true

    fun getString(field: String): String? = fields?.get(field) as? String

    fun getBoolean(field: String): Boolean? = fields?.get(field) as? Boolean

    fun getLong(field: String): Long? = (fields?.get(field) as? Number)?.toLong()

    fun getDouble(field: String): Double? = (fields?.get(field) as? Number)?.toDouble()
}
