/*
 * Shows a promotional video as a tappable thumbnail that switches to an embedded player. A
 * background job grabs a frame from about one second into the video and draws it over the fallback
 * image. One VideoView is kept per URL, and its listeners update showPlayer and isPlaying. Those
 * two flags decide whether the thumbnail, the play button or a full-size pause layer is shown.
 * When playback completes or fails, the thumbnail returns, and playback stops when the composable
 * leaves.
 */
package com.teldedex.app.ui.components

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun PromotionVideoThumbnail(
    videoUrl: String?,
    fallbackImageUrl: String?,
    contentDescription: String,
    modifier: Modifier = Modifier
) {
    // All three states are keyed on videoUrl, so a new URL resets to thumbnail mode with no frame.
    var showPlayer by remember(videoUrl) { mutableStateOf(false) }
    var isPlaying by remember(videoUrl) { mutableStateOf(false) }
    var videoFrame by remember(videoUrl) { mutableStateOf<Bitmap?>(null) }
    val context = LocalContext.current
    // Built once per URL and reused across recompositions, so its listeners keep writing to the
    // current state holders.
    val videoView = remember(videoUrl) {
        VideoView(context).apply {
            setOnPreparedListener { player ->
                player.isLooping = false
                start()
                isPlaying = true
            }
            setOnCompletionListener {
                isPlaying = false
                showPlayer = false
            }
            // Returning true marks the error as handled, so VideoView does not show its own error
            // dialog.
            setOnErrorListener { _, _, _ ->
                isPlaying = false
                showPlayer = false
                true
            }
        }
    }

    // Keyed on the view, so the old player is stopped when the URL changes or the composable is
    // disposed.
    DisposableEffect(videoView) {
        onDispose { videoView.stopPlayback() }
    }

    LaunchedEffect(videoUrl) {
        // A null or blank URL clears any earlier frame, leaving only the fallback image.
        videoFrame = if (videoUrl.isNullOrBlank()) {
            null
        } else {
            withContext(Dispatchers.IO) {
                // Any exception from the retriever becomes null, so a bad source just leaves the
                // fallback image visible.
                runCatching {
                    MediaMetadataRetriever().run {
                        try {
                            // Network URLs use the overload that takes a header map, and anything
                            // else is treated as a local path.
                            if (videoUrl.startsWith("http", ignoreCase = true)) setDataSource(videoUrl, emptyMap())
                            else setDataSource(videoUrl)
                            // The time is in microseconds, so this asks for the sync frame nearest
                            // to the one-second mark.
                            getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                        } finally {
                            // Runs even when setDataSource throws, so the retriever is always
                            // freed.
                            release()
                        }
                    }
                }.getOrNull()
            }
        }
    }

    Box(modifier = modifier) {
        if (showPlayer && !videoUrl.isNullOrBlank()) {
            // The factory runs only when the view enters composition, and setVideoPath leads to
            // preparation, where the prepared listener also calls start.
            AndroidView(
                factory = {
                    videoView.setVideoPath(videoUrl)
                    videoView.start()
                    videoView
                },
                modifier = Modifier.fillMaxSize()
            )
        } else {
            DataImage(
                fallbackImageUrl,
                contentDescription,
                Modifier.fillMaxSize(),
                ContentScale.Crop
            )
            // Drawn after DataImage, so once a frame exists it covers the fallback image.
            videoFrame?.let {
                Image(
                    bitmap = it.asImageBitmap(),
                    contentDescription = contentDescription,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
        }

        // Video tidak autoplay; tombol play menjadi satu-satunya trigger.
        if (!videoUrl.isNullOrBlank() && (!showPlayer || !isPlaying)) {
            // The first tap switches to player mode, and later taps resume a paused player without
            // reloading it.
            Box(
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(Color.Black.copy(alpha = .62f))
                    .clickable { if (showPlayer) { videoView.start(); isPlaying = true } else showPlayer = true },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Default.PlayArrow, "Putar video promosi", Modifier.size(40.dp), tint = Color.White)
            }
        }

        // A transparent layer on top catches any tap while playing and pauses, which brings the
        // play button back.
        if (showPlayer && isPlaying) {
            Box(
                Modifier
                    .fillMaxSize()
                    .clickable { videoView.pause(); isPlaying = false }
            )
        }
    }
}
