// Stand-in for the Firebase Cloud Firestore API (QuerySnapshot): the documents of a query result
// and the changes since the previous one; in-memory, for running and testing the app here.
package com.google.firebase.firestore

class QuerySnapshot internal constructor(
    private val docs: List<QueryDocumentSnapshot>,
    val documentChanges: List<DocumentChange>
) : Iterable<QueryDocumentSnapshot> {
    val documents: List<DocumentSnapshot> get() = docs

    val isEmpty: Boolean get() = docs.isEmpty()

    fun size(): Int = docs.size

    override fun iterator(): Iterator<QueryDocumentSnapshot> = docs.iterator()
}
