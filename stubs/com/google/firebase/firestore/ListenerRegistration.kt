// Stand-in for the Firebase Cloud Firestore API (ListenerRegistration): stops a snapshot listener;
// in-memory, for running and testing the app here.
package com.google.firebase.firestore

interface ListenerRegistration {
    fun remove()
}
