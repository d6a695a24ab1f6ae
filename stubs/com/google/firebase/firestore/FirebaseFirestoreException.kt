// Stand-in for the Firebase Cloud Firestore API (FirebaseFirestoreException): the error of a
// failed in-memory operation, for running and testing the app here.
package com.google.firebase.firestore

class FirebaseFirestoreException(message: String) : Exception(message)
