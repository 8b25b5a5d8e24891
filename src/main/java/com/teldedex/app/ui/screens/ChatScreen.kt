/*
 * Shows one chat and sends into it. Every send goes through one local helper, which runs the
 * backend call on the IO dispatcher. It then either takes the message list the call returned or
 * falls back to refreshActiveChat, and it puts a failure's message in chatError. The chat list,
 * draft, banner and pending offers live in MutableState holders the caller owns, while the dialog
 * flags and the offer draft are remembered here. The location dialog hands its holders to a
 * LocationPickerContent and to readCurrentLocation, which write GPS results back into them. A
 * location travels as one message body, the label followed by the coordinates on a second line,
 * which sharedLocation splits again for the bubble.
 */
package com.teldedex.app.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import coil.compose.AsyncImage
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.teldedex.app.data.BackendApi
import com.teldedex.app.model.ChatConversation
import com.teldedex.app.model.ChatMessage
import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ServiceProvider
import com.teldedex.app.model.toRupiahText
import com.teldedex.app.ui.components.DataImage
import com.teldedex.app.ui.refreshActiveChat
import com.teldedex.app.ui.sendChatImageAndReload
import com.teldedex.app.ui.sendChatLocationAndReload
import com.teldedex.app.ui.theme.DarkText
import com.teldedex.app.ui.theme.LocalGreen
import com.teldedex.app.ui.theme.MutedText
import com.teldedex.app.ui.theme.SoftBackground
import com.teldedex.app.ui.theme.darkText
import com.teldedex.app.ui.theme.localGreen
import com.teldedex.app.ui.theme.mutedText
import com.teldedex.app.ui.theme.softBackground
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.tan
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * One conversation: its messages (text, image, location, price offer) with the newest at the
 * bottom, and the bar that sends them. Support chats send text only; a closed chat sends nothing.
 * The offer range is the provider's service price range, when Home's list has the provider.
 */
@Composable
fun ChatScreen(
    padding: PaddingValues,
    conversation: ChatConversation,
    providers: List<ServiceProvider>,
    userLatitude: Double?,
    userLongitude: Double?,
    consumerProfile: MutableState<ConsumerProfile>,
    activeConversationId: MutableState<String?>,
    activeChatIsSupport: MutableState<Boolean>,
    chatMessages: MutableState<List<ChatMessage>>,
    pendingOfferMessages: MutableState<List<ChatMessage>>,
    chatError: MutableState<String>,
    chatDraft: MutableState<String>,
    onAnswerComplaint: (String, String, List<String>?) -> Unit,
    onOrder: (ServiceProvider) -> Unit,
    onBack: () -> Unit
) {
    // System back leaves through onBack, the same as the arrow in the header.
    BackHandler(onBack = onBack)
    // The image picker callback needs this to read the picked file through the content resolver.
    val context = LocalContext.current
    // The scope is tied to this composition, so sends still in flight are cancelled when the
    // screen leaves it.
    val scope = rememberCoroutineScope()
    // Every send below posts to this conversation id.
    val id = conversation.id
    // Runs a send on IO, then shows the messages it reloaded or else reloads them; a failure is
    // told in the banner.
    fun send(action: (token: String) -> List<ChatMessage>?) {
        // A null result from the action means the call gave back no messages, so the chat is
        // reloaded; a list replaces chatMessages directly.
        scope.launch {
            // The token is read inside the IO block, so each send uses the profile's token at the
            // moment it runs rather than at the tap.
            runCatching { withContext(Dispatchers.IO) { action(consumerProfile.value.backendToken) } }
                .onSuccess { messages ->
                    if (messages != null) chatMessages.value = messages
                    else refreshActiveChat(scope, activeConversationId, consumerProfile, activeChatIsSupport, pendingOfferMessages, chatMessages, chatError)
                }
                .onFailure { chatError.value = it.message ?: "Pesan gagal dikirim." }
        }
    }
    // A null uri means the picker closed without a choice, and then nothing is sent. The image is
    // read inside the send action, so the file is read on IO and not on the main thread.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) send { sendChatImageAndReload(id, context.readImageDataUrl(uri), consumerProfile) }
    }
    // The location dialog is composed only while this flag is true.
    val showLocation = remember { mutableStateOf(false) }
    val showOffer = remember { mutableStateOf(false) }
    // The offer draft and its error are remembered here rather than in the dialog, so closing and
    // reopening the dialog keeps the typed price.
    val offerDraft = remember { mutableStateOf("") }
    val offerError = remember { mutableStateOf<String?>(null) }
    // The dialog leaves composition when the flag clears, so its remembered picker state starts
    // fresh each time it opens.
    if (showLocation.value) {
        // Dismissing only closes the dialog; sending closes it first and then posts the chosen
        // point.
        ChatLocationDialog(userLatitude, userLongitude, { showLocation.value = false }) { lat, lng, label ->
            showLocation.value = false
            // The coordinates go on a line of their own under the label.
            send { sendChatLocationAndReload(id, "$label\n$lat, $lng", consumerProfile) }
        }
    }
    // The provider matches on profile id, and on skill id when the conversation has one. A blank
    // skill id takes the first entry with the same profile, while "s2" takes only the entry whose
    // skill id is "s2".
    val provider = providers.find { it.providerProfileId == conversation.providerProfileId && conversation.providerSkillId in setOf("", it.providerSkillId) }
    if (showOffer.value) {
        ChatDialog({ showOffer.value = false }) {
            // Without a matching provider, both ends of the offer range are 0.
            OfferContent(provider?.priceMin ?: 0L, provider?.priceMax ?: 0L, { price ->
                send { token ->
                    val offerId = BackendApi.sendChatOffer(id, token, price)
                    // Shown until the backend's messages include it.
                    val profile = consumerProfile.value
                    // A blank offer id adds nothing. Otherwise a local offer message, marked as
                    // mine and with an empty time, is appended. The += builds a new list and
                    // assigns it, and that assignment is what notifies readers of the state.
                    if (offerId.isNotBlank()) pendingOfferMessages.value += ChatMessage(
                        offerId, id, profile.userId, profile.name, body = "Nego harga", messageType = "offer",
                        offerPrice = price, createdAt = "", isMine = true
                    )
                    // Returning null makes send reload the chat instead of taking a list.
                    null
                }
            }, offerDraft, offerError, showOffer)
        }
    }

    // The background comes before the caller's padding, so it also fills the padded area.
    Column(Modifier.fillMaxSize().background(SoftBackground).padding(padding)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Kembali") }
            // The title is kept to one line.
            Text(conversation.inboxTitle(), color = DarkText, fontSize = 18.sp, fontWeight = FontWeight.Black, maxLines = 1)
        }
        // The banner shows whenever chatError holds non-blank text; this file only ever sets that
        // text.
        if (chatError.value.isNotBlank()) ChatErrorBanner(chatError.value)
        // weight(1f) gives the list all the height left between the header and the input bar. With
        // reverseLayout the first item is drawn at the bottom, and the list opens scrolled to it.
        LazyColumn(
            Modifier.weight(1f).fillMaxWidth(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            reverseLayout = true
        ) {
            // Reversing puts the last element of chatMessages first, so the reverse layout draws
            // it at the bottom. asReversed gives a reversed view and does not copy the list.
            items(chatMessages.value.asReversed()) { message ->
                Column {
                    // Whether a message is mine is decided by comparing its sender id with the
                    // current profile's id, not by the message's isMine field.
                    MessageBubble(message, mine = message.senderUserId == consumerProfile.value.userId)
                    // ComplaintAnswers draws nothing unless the message is an open complaint sent
                    // by the other party.
                    ComplaintAnswers(message, conversation.isProviderSide, consumerProfile.value, onAnswerComplaint)
                }
            }
        }
        // A closed conversation replaces the whole input bar with a notice.
        if (conversation.isClosed()) {
            Text("Chat ini sudah selesai.", Modifier.padding(16.dp), color = MutedText)
        } else {
            Row(Modifier.fillMaxWidth().background(Color.White).padding(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Support chats get only the text field and the send button.
                if (!conversation.isSupport) {
                    ChatBarButton(Icons.Default.Image, "Kirim gambar") {
                        // The system picker is limited to images.
                        imagePicker.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    }
                    ChatBarButton(Icons.Default.LocationOn, "Kirim lokasi") { showLocation.value = true }
                    ChatBarButton(Icons.Default.LocalOffer, "Nego harga") { showOffer.value = true }
                    // The consumer orders the provider at the price agreed here.
                    if (!conversation.isProviderSide && provider != null) ChatBarButton(Icons.Default.ShoppingCart, "Buat pesanan") { onOrder(provider) }
                }
                // The draft lives in the caller's state, so it outlasts this screen's own
                // composition.
                OutlinedTextField(
                    chatDraft.value,
                    { chatDraft.value = it },
                    Modifier.weight(1f),
                    placeholder = { Text("Tulis pesan") },
                    maxLines = 4,
                    shape = RoundedCornerShape(8.dp)
                )
                // The send button is disabled, and tinted muted, while the draft is blank or only
                // whitespace.
                ChatBarButton(Icons.AutoMirrored.Filled.Send, "Kirim", enabled = chatDraft.value.isNotBlank()) {
                    // The trimmed text is taken before the draft is cleared, and the send action
                    // captures this copy.
                    val body = chatDraft.value.trim()
                    // The draft is cleared at once, before the backend answers, and a failed send
                    // does not restore it.
                    chatDraft.value = ""
                    // Support chats post to their own endpoint.
                    send { token ->
                        if (conversation.isSupport) BackendApi.sendSupportChatMessage(id, token, body)
                        else BackendApi.sendChatMessage(id, token, body)
                        // Neither endpoint's result is used; returning null makes send reload the
                        // chat.
                        null
                    }
                }
            }
        }
    }
}

/**
 * A 36dp icon button whose icon is green when enabled and muted when disabled.
 */
@Composable
private fun ChatBarButton(icon: ImageVector, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(36.dp), enabled = enabled) {
        Icon(icon, description, tint = if (enabled) LocalGreen else MutedText)
    }
}

/**
 * Draws one chat bubble. Own messages are right-aligned on one shade, and other people's are
 * left-aligned on another shade with the sender's name. The content is chosen by message type, and
 * a time line closes the bubble.
 */
@Composable
private fun MessageBubble(message: ChatMessage, mine: Boolean) {
    val context = LocalContext.current
    // The outer column spans the full width so its horizontal alignment can push the bubble to
    // either side.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (mine) Alignment.End else Alignment.Start) {
        // A bubble is at most 260dp wide and shrinks to fit narrower content.
        Column(
            Modifier
                .widthIn(max = 260.dp)
                .background(if (mine) Color(0xFFDDF5E6) else Color(0xFFF1F3F2), RoundedCornerShape(12.dp))
                .padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            if (!mine) Text(message.senderName, color = LocalGreen, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            // Any type not listed here, plain text included, shows the body as text.
            when (message.messageType) {
                "image" -> DataImage(message.imageUrl, "Gambar", Modifier.size(180.dp).clip(RoundedCornerShape(8.dp)))
                "location" -> {
                    val location = message.sharedLocation()
                    // A tap opens the maps link built by sharedLocation in whichever app handles
                    // ACTION_VIEW for it.
                    Row(
                        Modifier.clickable { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(location.url))) },
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Icon(Icons.Default.LocationOn, null, tint = LocalGreen)
                        Column {
                            Text(location.label, color = DarkText, fontWeight = FontWeight.Bold)
                            Text(location.coordinates, color = MutedText, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
                "offer" -> {
                    Text(message.body, color = DarkText, fontWeight = FontWeight.Bold)
                    // A missing offer price shows as an empty line.
                    Text(message.offerPrice?.toRupiahText().orEmpty(), color = LocalGreen, fontWeight = FontWeight.Black)
                    // Any status other than "paid", null included, reads as unpaid.
                    Text(
                        if (message.offerPaymentStatus == "paid") "Sudah dibayar" else "Belum dibayar",
                        color = MutedText,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                else -> Text(message.body, color = DarkText)
            }
            // Every bubble ends with createdAt as formatChatTime renders it; local offer messages
            // carry an empty createdAt.
            Text(formatChatTime(message.createdAt), color = MutedText, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * The "Kirim lokasi" dialog. The device's last known place is chosen until GPS reads a newer one;
 * the permission's answer needs no handling, as readCurrentLocation asks to tap again.
 */
@Composable
internal fun ChatLocationDialog(
    latitude: Double?,
    longitude: Double?,
    onDismiss: () -> Unit,
    onSend: (Double, Double, String) -> Unit
) {
    val context = LocalContext.current
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {}
    // The location client is created once per dialog and reused for every GPS lookup.
    val fusedLocationClient = remember { LocationServices.getFusedLocationProviderClient(context) }
    val isLocating = remember { mutableStateOf(false) }
    val locationMessage = remember { mutableStateOf("") }
    // The coordinates are seeded from the parameters only when the dialog first composes, so later
    // changes to the caller's coordinates do not move the selection.
    val selectedLatitude = remember { mutableStateOf(latitude) }
    val selectedLongitude = remember { mutableStateOf(longitude) }
    val query = remember { mutableStateOf("") }
    // This stays null unless both coordinates are set, and then it is the zoom-16 tile around
    // them; it is worked out again on each recomposition.
    val mapUrl = selectedLatitude.value?.let { lat -> selectedLongitude.value?.let { lng -> mapTileUrl(lat, lng) } }
    ChatDialog(onDismiss) {
        // A new picker object is built on every recomposition and called at once through the
        // trailing (), so it draws inside the dialog card.
        LocationPickerContent(
            onSend, context, permissionLauncher, fusedLocationClient, isLocating, locationMessage,
            selectedLatitude, selectedLongitude, query, mapUrl
        )()
    }
}

/**
 * A dialog card as wide as the screen less a margin. A dialog of the platform's width measures its
 * content at more than one width, and a text field in it then keeps laying itself out again (under
 * Robolectric at least).
 */
@Composable
internal fun ChatDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // The card fills the window's width, and its 20dp padding is the margin left on each side.
        Card(
            Modifier.fillMaxWidth().padding(20.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            content = content
        )
    }
}

// The OpenStreetMap tile at zoom 16 that holds the point.
private fun mapTileUrl(latitude: Double, longitude: Double): String {
    // Zoom 16 has 2^16 = 65536 tiles along each axis.
    val tiles = 1 shl 16
    val lat = Math.toRadians(latitude)
    // Longitude maps linearly: 0 gives 180 / 360 * 65536 = 32768, the middle column, and -180
    // gives column 0.
    val x = ((longitude + 180) / 360 * tiles).toInt()
    // This is the Web Mercator row. At latitude 0, tan is 0 and 1/cos is 1, so ln(1) = 0 and y = 1
    // / 2 * 65536 = 32768; northern latitudes give smaller rows.
    val y = ((1 - ln(tan(lat) + 1 / cos(lat)) / PI) / 2 * tiles).toInt()
    return "https://tile.openstreetmap.org/16/$x/$y.png"
}

// A location message holds the label and, on the next line, "lat, lng" (see ChatScreen's send).
private fun ChatMessage.sharedLocation(): SharedLocation {
    // The coordinates are empty when the body has no newline; for "Rumah\n-6.2, 106.8" they are
    // "-6.2, 106.8".
    val coordinates = body.substringAfter('\n', "").trim()
    // The label is the whole body when there is no newline. Spaces are dropped for the query, so
    // the example gives q=-6.2,106.8.
    return SharedLocation(body.substringBefore('\n'), coordinates, "https://maps.google.com/?q=${coordinates.replace(" ", "")}")
}

// The picked image as a data URL, the form the backend takes chat images in.
private fun Context.readImageDataUrl(uri: Uri): String {
    // The whole file is read into memory, and use closes the stream afterwards.
    val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
    // The resolver's MIME type heads the URL, or image/jpeg when it reports none. NO_WRAP keeps
    // the Base64 text free of line breaks.
    return "data:${contentResolver.getType(uri) ?: "image/jpeg"};base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
}

/**
 * Renders the location picker from state holders the caller owns. Each one is read and written
 * through its MutableState, so the caller sees every change and a new instance is built for a new
 * map URL.
 */
private class LocationPickerContent(
    private val onSend: (Double, Double, String) -> Unit,
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val fusedLocationClient: FusedLocationProviderClient,
    private val isLocating: MutableState<Boolean>,
    private val locationMessage: MutableState<String>,
    private val selectedLatitude: MutableState<Double?>,
    private val selectedLongitude: MutableState<Double?>,
    private val query: MutableState<String>,
    private val mapUrl: String?
) : @Composable () -> Unit {
    /**
     * Draws, from top to bottom, a header with the GPS button, the search field whose text becomes
     * the label, the map preview or a status placeholder, the status message and the send button.
     */
    @Composable
    override fun invoke() {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The title's weight pushes the GPS button to the end of the row.
                Text("Kirim lokasi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                // Hands the permission launcher and every state holder to readCurrentLocation, so
                // a location lookup can update the busy flag, message, coordinates and query shown
                // here.
                IconButton(
                    onClick = {
                        readCurrentLocation(
                            context,
                            permissionLauncher,
                            fusedLocationClient,
                            isLocating,
                            locationMessage,
                            selectedLatitude,
                            selectedLongitude,
                            query
                        )
                    }
                ) {
                    Icon(Icons.Default.MyLocation, contentDescription = "Lokasi saat ini", tint = localGreen)
                }
            }
            // Shared by the search field and the send button so their corners match.
            val chatLocationShape = RoundedCornerShape(8.dp)
            // The text typed here only becomes the label passed to onSend; editing it leaves the
            // coordinates as they are.
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Cari Lokasi Admin") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                singleLine = true,
                shape = chatLocationShape
            )
            // A fixed 190dp frame holds either the preview or the placeholder, so the dialog keeps
            // its height while the location changes.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(190.dp)
                    .background(softBackground, RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center
            ) {
                // A map preview appears only when a URL is supplied. Otherwise a placeholder shows
                // the lookup status.
                if (mapUrl != null) {
                    // Coil loads the tile from the URL and crops it to fill the frame.
                    AsyncImage(
                        model = mapUrl,
                        contentDescription = "Preview peta lokasi",
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Icon(Icons.Default.LocationOn, contentDescription = null, tint = localGreen, modifier = Modifier.size(34.dp))
                        // Switches to the in-progress text while isLocating is true.
                        Text(
                            if (isLocating.value) "Membaca GPS..." else "Lokasi belum tersedia",
                            color = darkText,
                            fontWeight = FontWeight.SemiBold
                        )
                        Text(
                            locationMessage.value,
                            color = mutedText,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            // Always shown under the preview and capped at two lines.
            Text(
                locationMessage.value,
                color = mutedText,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // Sending needs both selected coordinates, and is enabled only with them. A blank query
            // falls back to a default label.
            Button(
                onClick = {
                    selectedLatitude.value?.let { lat ->
                        selectedLongitude.value?.let { lng ->
                            onSend(lat, lng, query.value.ifBlank { "Lokasi Anda saat ini" })
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = selectedLatitude.value != null && selectedLongitude.value != null && !isLocating.value,
                shape = chatLocationShape,
                colors = ButtonDefaults.buttonColors(containerColor = localGreen)
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Kirim Lokasi")
            }
        }
    }
}

/**
 * Reads the device's current GPS fix into the selected coordinates, asking for the location
 * permission first when it is missing. A fix clears the admin-location search, so the place goes
 * out as the current location.
 */
private fun readCurrentLocation(
    context: Context,
    permissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    fusedLocationClient: FusedLocationProviderClient,
    isLocating: MutableState<Boolean>,
    locationMessage: MutableState<String>,
    selectedLatitude: MutableState<Double?>,
    selectedLongitude: MutableState<Double?>,
    query: MutableState<String>
) {
    // Only fine location is checked for and asked for.
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
        locationMessage.value = "Izinkan akses lokasi, lalu ketuk lagi."
        // The launcher's callback does nothing, so after a grant no reading happens until the next
        // tap.
        permissionLauncher.launch(Manifest.permission.ACCESS_FINE_LOCATION)
        // The function returns without a lookup, so isLocating stays false and the coordinates
        // stay as they were.
        return
    }
    // The flag is set before the request, which disables the send button and shows the busy text.
    // The complete listener clears it after either success or failure.
    isLocating.value = true
    // Asks for a fresh high-accuracy fix and passes no cancellation token, so nothing here can
    // cancel the request.
    fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
        .addOnSuccessListener { location ->
            if (location == null) {
                // A null fix leaves the earlier coordinates selected.
                locationMessage.value = "GPS belum mendapat lokasi. Coba lagi."
            } else {
                selectedLatitude.value = location.latitude
                selectedLongitude.value = location.longitude
                // Clearing the query makes the send fall back to the default label for the current
                // location.
                query.value = ""
                // The message shows the raw coordinates of the new fix.
                locationMessage.value = "Lokasi GPS: ${location.latitude}, ${location.longitude}"
            }
        }
        .addOnFailureListener { locationMessage.value = it.message ?: "GPS gagal dibaca." }
        .addOnCompleteListener { isLocating.value = false }
}

/**
 * Label, coordinates and url are all required, and coordinates are kept as text.
 */
private data class SharedLocation(val label: String, val coordinates: String, val url: String)
