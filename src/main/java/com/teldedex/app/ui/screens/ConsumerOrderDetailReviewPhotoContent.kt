package com.teldedex.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.localGreen

/**
 * Body of the review photo source dialog, offering camera or gallery. Each choice sets
 * showReviewPhotoSourceDialog to false before launching anything, so the dialog is not left open
 * behind the picker or permission prompt.
 */
@Composable
private fun ReviewPhotoContent(
    context: Context,
    cameraPicker: ManagedActivityResultLauncher<Void?, Bitmap?>,
    cameraPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    galleryPicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    showReviewPhotoSourceDialog: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(18.dp),
        horizontalAlignment = Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text("Foto Ulasan", fontWeight = FontWeight.Bold, color = darkText)
        OutlinedButton(
            onClick = {
                showReviewPhotoSourceDialog.value = false
                if (
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // The contract's input type is Void?, so null is the only possible argument,
                    // and the returned Bitmap may be null.
                    cameraPicker.launch(null)
                } else {
                    // Without the grant, this click only requests the permission and does not open
                    // the camera.
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = localGreen
            )
        ) { Text("Kamera") }
        // Restricts the picker to images, and the result arrives as a list of URIs.
        OutlinedButton(
            onClick = {
                showReviewPhotoSourceDialog.value = false
                galleryPicker.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                )
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = localGreen
            )
        ) { Text("Galeri") }
    }
}
