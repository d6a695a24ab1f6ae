// Stand-in for the Firebase Authentication API (FirebaseAuthException): the error of a failed
// in-memory sign-in operation, for running and testing the app here.
package com.google.firebase.auth

open class FirebaseAuthException(message: String) : Exception(message)
