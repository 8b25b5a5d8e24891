package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer

import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm

/**
 * Captured values for one profileScreenContent46 call, exposed as a (Composer, Int) -> Unit.
 */
class ProfileScreenLambda46(
  private val zeroPadding: PaddingValues,
  private val profile: ConsumerProfile,
  private val entries: List<Boolean>,
  private val form: ProviderProfileForm,
  private val gripValue: String,
  private val list: ProviderBalance,
  private val onRefresh: () -> Unit,
  private val action: () -> Unit,
  private val action3: () -> Unit,
  private val onClick: () -> Unit,
  private val gripItem: (ProviderProfileForm) -> Unit,
  private val updateLocalConfiguration: (String) -> Unit,
  private val onChooseDeviceToolsViewModel: (String, String) -> Unit,
  private val onAction: (String) -> Unit,
  private val changed: Int,
  private val i2: Int,
) : Function2<Composer, Int, Unit> {
  override operator fun invoke(composer: Composer, i: Int) {
    // changed and i2 are captured Ints placed before the composer, and the invoke argument i goes
    // last. Same-typed callbacks rely on position alone.
    profileScreenContent46(zeroPadding, profile, entries, form, gripValue, list, onRefresh, action, action3, onClick, gripItem, updateLocalConfiguration, onChooseDeviceToolsViewModel, onAction, changed, i2, composer, i);
  }
}
