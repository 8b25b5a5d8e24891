// Stand-in for ML Kit's code scanner (GmsBarcodeScanning), whose camera screen lives in Google Play
// services and can't run here: it asks for the QR code's text, what the camera would read, in a
// dialog, and hands it to the scan's success listeners; cancelling hands nothing.
package com.teldedex.stubs

import android.app.AlertDialog
import android.content.Context
import android.widget.EditText
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions

object GmsBarcodeScanning {
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = Scanner(context)

    class Scanner(private val context: Context) {
        fun startScan(): Task<ScannedCode> {
            val scan = TaskCompletionSource<ScannedCode>()
            val text = EditText(context).apply { hint = "Isi kode QR" }
            AlertDialog.Builder(context)
                .setTitle("Pindai kode QR")
                .setView(text)
                .setPositiveButton("Pindai") { _, _ -> scan.setResult(ScannedCode(text.text.toString())) }
                .setNegativeButton("Batal", null)
                .show()
            return scan.task
        }
    }

    class ScannedCode(val rawValue: String?)
}
