package com.teldedex.app.ui.screens

import androidx.compose.runtime.MutableState

import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.ui.requestDeletionOtp

import kotlinx.coroutines.CoroutineScope

/**
 * A () -> Unit so it can be handed over as a click handler. Each call runs requestDeletionOtp with
 * the same captured scope and states.
 */
internal class ProfileScreenDeletionOtpAction(
  private val scope: CoroutineScope,
  private val deletionBusy: MutableState<Boolean>,
  private val deletionStatus: MutableState<String>,
  private val consumerProfile: ConsumerProfile,
  private val deletionOtp: MutableState<String>,
  private val showDeletionOtp: MutableState<Boolean>,
) : () -> Unit {
  override operator fun invoke() {
    requestDeletionOtp(scope, deletionBusy, deletionStatus, consumerProfile, deletionOtp, showDeletionOtp);
  }
}
