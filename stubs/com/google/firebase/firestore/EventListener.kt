// Stand-in for the Firebase Cloud Firestore API (EventListener): receives snapshot updates;
// in-memory, for running and testing the app here.
package com.google.firebase.firestore

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}
