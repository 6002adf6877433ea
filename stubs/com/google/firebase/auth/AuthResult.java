// Stand-in for com.google.firebase.auth.AuthResult, written from the app's calls: the result of
// a successful sign-in.
package com.google.firebase.auth;

public interface AuthResult {

    FirebaseUser getUser();
}
