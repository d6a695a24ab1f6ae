// Stand-in for the Firebase Cloud Firestore API (DocumentChange): how one document changed
// between two query results; in-memory, for running and testing the app here.
package com.google.firebase.firestore

class DocumentChange internal constructor(val type: Type, val document: QueryDocumentSnapshot) {
    enum class Type { ADDED, MODIFIED, REMOVED }
}
