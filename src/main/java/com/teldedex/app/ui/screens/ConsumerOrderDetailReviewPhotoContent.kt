/*
 * Renders the consumer's detail view of a service order and collects a star rating, a comment and
 * up to three review photos before marking the order done. The photo state lives in
 * ConsumerOrderDetail. Three activity-result launchers (camera preview, camera permission and
 * multi-image gallery) feed the same capped list through one append function. ReviewPhotoContent
 * runs inside a dialog and only chooses which launcher to start, closing the dialog first.
 * Submitting copies the order with status DONE plus the review fields and hands it to
 * onUpdateOrder, after which any stored rating is shown read-only.
 */
package com.teldedex.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.core.content.ContextCompat
import com.teldedex.app.model.OrderStatus
import com.teldedex.app.model.ServiceOrder
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.gold
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The consumer's view of one order: its card with the actions, the details, the provider's
 * completion photos, and once the provider is done, the rating with a comment and up to three
 * review photos that marks the order done.
 */
@Composable
internal fun ConsumerOrderDetail(
    order: ServiceOrder,
    onUpdateOrder: (ServiceOrder) -> Unit,
    onPayOrder: (ServiceOrder) -> Unit,
    onDeleteOrder: () -> Unit,
    onOpenChat: (ServiceOrder) -> Unit,
    onReportIssue: (ServiceOrder) -> Unit,
    onOpenSupportChat: (ServiceOrder) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The review draft state is keyed on order.id, so switching to another order discards the
    // rating, comment and photos; the rating starts at five stars.
    val rating = remember(order.id) { mutableIntStateOf(5) }
    val comment = remember(order.id) { mutableStateOf("") }
    val reviewPhotos = remember(order.id) { mutableStateOf(emptyList<String>()) }
    // This flag is not keyed on the order, so an open source dialog stays open if order.id
    // changes.
    val showReviewPhotoSourceDialog = remember { mutableStateOf(false) }
    // Appends the new photos and keeps only the first three: with two photos held and three
    // picked, the two old ones plus the first new one survive.
    val addPhotos = { dataUrls: List<String> -> reviewPhotos.value = (reviewPhotos.value + dataUrls).take(3) }
    // A cancelled capture yields a null bitmap, which adds nothing.
    val cameraPicker = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { bitmap ->
        bitmap?.let { addPhotos(listOf(it.toJpegDataUrl())) }
    }
    // Runs after the permission prompt; on denial nothing is launched.
    val cameraPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) cameraPicker.launch(null)
    }
    // The picker itself allows at most three images. Reading them runs on the IO dispatcher, URIs
    // that imageDataUrl maps to null are dropped, and the append happens back in the composition's
    // coroutine scope.
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(3)) { uris ->
        scope.launch { addPhotos(withContext(Dispatchers.IO) { uris.mapNotNull(context::imageDataUrl) }) }
    }
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        OrderCard(order, OrdersMode.CONSUMER, {}, onUpdateOrder, onPayOrder, { onDeleteOrder() }, onOpenChat, onReportIssue)
        OrderDetailInfo(order, OrdersMode.CONSUMER)
        OutlinedButton({ onOpenSupportChat(order) }, Modifier.fillMaxWidth()) { Text("Chat Tim HoreHero") }
        if (order.providerCompletionPhotoUris.isNotEmpty()) OrderPhotoRow("Foto Hasil Pekerjaan", order.providerCompletionPhotoUris)
        // The review form appears only while the order's status allows the consumer to finish it.
        if (order.status.canConsumerFinish) {
            Text("Beri Ulasan", fontWeight = FontWeight.Bold, color = darkText)
            Row {
                (1..5).forEach { star ->
                    IconButton({ rating.intValue = star }) {
                        // Stars up to and including the selected rating are gold: a rating of 3
                        // tints stars 1 to 3.
                        Icon(Icons.Default.Star, "Bintang $star", tint = if (star <= rating.intValue) gold else mutedText)
                    }
                }
            }
            OutlinedTextField(comment.value, { comment.value = it }, Modifier.fillMaxWidth(), label = { Text("Komentar") }, minLines = 2)
            if (reviewPhotos.value.isNotEmpty()) OrderPhotoRow("Foto Ulasan", reviewPhotos.value)
            // Disabled once three photos are held, matching the cap in addPhotos.
            OutlinedButton({ showReviewPhotoSourceDialog.value = true }, Modifier.fillMaxWidth(), enabled = reviewPhotos.value.size < 3) {
                Text("Tambah Foto Ulasan")
            }
            Button(
                {
                    // reviewPhotoUri gets the first photo, or null when none were added, while
                    // reviewPhotoUris carries the full list.
                    onUpdateOrder(order.copy(
                        status = OrderStatus.DONE, rating = rating.intValue, reviewComment = comment.value,
                        reviewPhotoUri = reviewPhotos.value.firstOrNull(), reviewPhotoUris = reviewPhotos.value
                    ))
                },
                Modifier.fillMaxWidth(),
                colors = ButtonDefaults.buttonColors(containerColor = localGreen)
            ) { Text("Pesanan Selesai") }
        }
        // Once a rating is stored, the review is shown read-only; a rating of 4 prints four star
        // characters.
        order.rating?.let { stars ->
            Text("Ulasan Anda: ${"★".repeat(stars)}", fontWeight = FontWeight.Bold, color = darkText)
            if (order.reviewComment.isNotBlank()) Text(order.reviewComment, color = mutedText)
            if (order.reviewPhotoUris.isNotEmpty()) OrderPhotoRow("Foto Ulasan", order.reviewPhotoUris)
        }
    }
    // Dismissing by back or by tapping outside clears the flag, which removes the dialog.
    if (showReviewPhotoSourceDialog.value) {
        Dialog({ showReviewPhotoSourceDialog.value = false }) {
            Surface(shape = RoundedCornerShape(12.dp)) {
                ReviewPhotoContent(context, cameraPicker, cameraPermissionLauncher, galleryPicker, showReviewPhotoSourceDialog)
            }
        }
    }
}

/**
 * Lets the user choose the camera or the gallery as the review photo source. Each button hides the
 * dialog before starting its launcher, and results arrive in the callbacks registered in
 * ConsumerOrderDetail.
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
        // Skips the system prompt when the camera permission is already granted; otherwise the
        // permission launcher's callback opens the camera only on approval.
        OutlinedButton(
            onClick = {
                showReviewPhotoSourceDialog.value = false
                if (
                    ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    cameraPicker.launch(null)
                } else {
                    cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
                }
            },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = localGreen
            )
        ) { Text("Kamera") }
        // Restricted to images; the launcher's contract caps the selection at three.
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
