// Stand-in for Firebase Authentication (a sign-in service, not rebuilt here): accounts live in
// memory for the life of the process.
package com.google.firebase.auth

import android.util.Patterns
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseUser(val uid: String, val email: String?)

class AuthResult(val user: FirebaseUser)

class FirebaseAuthException(message: String) : Exception(message)

class FirebaseAuth private constructor() {
    private class Account(val user: FirebaseUser, val password: String)

    private val accounts = HashMap<String, Account>()

    var currentUser: FirebaseUser? = null
        private set

    /**
     * The password is never checked for strength, where Firebase rejects one shorter than six
     * characters.
     */
    fun createUserWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            return Tasks.forException(FirebaseAuthException("The email address is badly formatted."))
        }
        if (accounts.containsKey(email)) {
            return Tasks.forException(FirebaseAuthException("The email address is already in use by another account."))
        }
        val account = Account(FirebaseUser(UUID.randomUUID().toString(), email), password)
        accounts[email] = account
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    fun signInWithEmailAndPassword(email: String, password: String): Task<AuthResult> {
        val account = accounts[email]
            ?: return Tasks.forException(FirebaseAuthException("There is no user record corresponding to this email."))
        if (account.password != password) {
            return Tasks.forException(FirebaseAuthException("The password is invalid."))
        }
        currentUser = account.user
        return Tasks.forResult(AuthResult(account.user))
    }

    fun sendPasswordResetEmail(email: String): Task<Void> {
        if (!accounts.containsKey(email)) {
            return Tasks.forException(FirebaseAuthException("There is no user record corresponding to this email."))
        }
        // No mail is sent; a known address simply succeeds.
        return Tasks.forResult(null)
    }

    fun signOut() {
        currentUser = null
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}
