/*
 * Plays the device's default alarm sound in a loop from a started service. The companion's start
 * and stop send intents to this service. A start command creates the player only when none exists,
 * and destroying the service releases it.
 */
package com.teldedex.app.notifications

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.IBinder

/** Sounds the alarm tone in a loop, for an order that waits for the provider, until [stop]. */
class ProviderPaymentAlarmService : Service() {
    private var player: MediaPlayer? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A start while a player exists leaves the sound as it is, so repeated starts never stack
        // a second player.
        if (player == null) {
            // With no default alarm URI, or when MediaPlayer.create returns null, player stays
            // null and the next start tries again.
            player = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?.let { MediaPlayer.create(this, it) }
                ?.apply { isLooping = true; start() }
        }
        // START_NOT_STICKY: if the system kills the service, it isn't recreated until start is
        // called again.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        fun start(context: Context) {
            context.startService(Intent(context, ProviderPaymentAlarmService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ProviderPaymentAlarmService::class.java))
        }
    }
}
