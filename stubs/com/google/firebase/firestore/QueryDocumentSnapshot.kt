// Stand-in for the Firebase Cloud Firestore API (QueryDocumentSnapshot): a document in a query
// result, which always exists; in-memory, for running and testing the app here.
package com.google.firebase.firestore

class QueryDocumentSnapshot internal constructor(reference: DocumentReference, fields: Map<String, Any?>) :
    DocumentSnapshot(reference, fields)
