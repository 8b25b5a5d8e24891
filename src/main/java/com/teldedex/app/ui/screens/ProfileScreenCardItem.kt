package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.teldedex.app.model.ConsumerProfile

/**
 * One lazy-list item: the consumer profile card. Callbacks and showQrCode pass unchanged to
 * ProfileCardContent.
 */
internal class ProfileScreenCardItem(
  private val consumerProfile: ConsumerProfile,
  private val onOpenConsumerLogin: () -> Unit,
  private val onEmailLogin: () -> Unit,
  private val onEditConsumerProfile: () -> Unit,
  private val showQrCode: MutableState<Boolean>,
  private val onOpenReferralBalance: () -> Unit,
  private val onOpenReferralUsers: () -> Unit,
) {
  /**
   * Needs a LazyItemScope receiver, so it runs only inside a lazy list item. Shadow and card share
   * the 20.dp corner radius; change both together or the shadow corners stick out.
   */
  @Composable
  operator fun LazyItemScope.invoke() {
    // Flat white card; depth comes from the tinted shadow instead of card elevation
    Card(
      modifier = Modifier
        .fillMaxWidth()
        .shadow(
          14.dp,
          RoundedCornerShape(20.dp),
          ambientColor = Color(0x2200933D),
          spotColor = Color(0x2200933D),
        ),
      shape = RoundedCornerShape(20.dp),
      colors = CardDefaults.cardColors(containerColor = Color.White),
      elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
      ProfileCardContent(consumerProfile, onOpenConsumerLogin, onEmailLogin, onEditConsumerProfile, showQrCode, onOpenReferralBalance, onOpenReferralUsers)
    }
  }
}
