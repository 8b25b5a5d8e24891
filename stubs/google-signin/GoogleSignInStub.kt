// Stand-in for Google sign-in (the "Sign in with Google" account chooser of Google Play services),
// which can't run here: it asks for the Google account's e-mail address and hands over the ID token
// "stub-google:<email>", the one the backend stand-in (stubs/backend) trusts.
package com.teldedex.stubs

import android.app.AlertDialog
import android.content.Context
import android.text.InputType
import android.widget.EditText

object GoogleSignInStub {
    /** Shows the account chooser; onIdToken gets the ID token once the user picks an account. */
    fun pickAccount(context: Context, onIdToken: (String) -> Unit) {
        val email = EditText(context).apply {
            hint = "nama@gmail.com"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        }
        AlertDialog.Builder(context)
            .setTitle("Pilih akun Google")
            .setView(email)
            .setPositiveButton("Lanjutkan") { _, _ ->
                email.text.toString().trim().takeIf(String::isNotEmpty)?.let { onIdToken("stub-google:$it") }
            }
            .setNegativeButton("Batal", null)
            .show()
    }
}
