// Stand-in for the Firebase Authentication API (AuthResult): the result of a sign-in or sign-up;
// in-memory, for running and testing the app here.
package com.google.firebase.auth

interface AuthResult {
    val user: FirebaseUser?
}
