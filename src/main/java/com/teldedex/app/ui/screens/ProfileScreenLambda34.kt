package com.teldedex.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.graphics.vector.ImageVector

class ProfileScreenLambda34(
  private val text: String,
  private val defaultPlaceholder: String,
  private val desensitizeVisualVM: ImageVector,
  private val onClick: () -> Unit,
  private val withOilMaintenance: Boolean,
  private val withRideAlso: Boolean,
  private val workbookBox: Int,
  private val i2: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, i: Int) {
    // Captured i2 goes before the composer, and the call's own i goes last. Both are Int, so
    // mixing them up still compiles.
    profileScreenContent34(text, defaultPlaceholder, desensitizeVisualVM, onClick, withOilMaintenance, withRideAlso, workbookBox, i2, composer, i);
  }
}
