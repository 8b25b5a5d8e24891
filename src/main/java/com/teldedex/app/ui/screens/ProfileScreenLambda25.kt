package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer

import com.teldedex.app.model.ConsumerProfile
import com.teldedex.app.model.ProviderBalance
import com.teldedex.app.model.ProviderProfileForm

/**
 * Holds the values captured for one composable call so they can be passed around as a (Composer,
 * Int) -> Unit. Nothing is read or changed here; every field only reaches profileScreenContent25.
 */
class ProfileScreenLambda25(
    private val values: PaddingValues,
    private val values2: ConsumerProfile,
    private val values3: List<Boolean>,
    private val form: ProviderProfileForm,
    private val coordDMy: String,
    private val coordMy: String,
    private val action5: () -> Unit,
    private val action8: () -> Unit,
    private val provider0: () -> Unit,
    private val visibility1: () -> Unit,
    private val stateString1: () -> Unit,
    private val provider1: () -> Unit,
    private val provider2: () -> Unit,
    private val provider3: () -> Unit,
    private val qValue: (ProviderProfileForm) -> Unit,
    private val providerProfileRegion1: (String) -> Unit,
    private val providerProfileRegion2: (String, String) -> Unit,
    private val providerProfileRegion3: (String) -> Unit,
    private val balance: ProviderBalance,
    private val expression0: String,
    private val servicesScreenKt: () -> Unit,
    private val servicesScreenKt2: () -> Unit,
    private val servicesScreenKt3: () -> Unit,
    private val servicesScreenKt4: () -> Unit,
    private val servicesScreenKt5: () -> Unit,
    private val expression: String,
    private val cartBadgeTopOffset: Int,
    private val cartBadgeStartOffset: Int,
    private val orderBadgeOffset: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, i: Int) {
        // Arguments must stay in the parameter order of profileScreenContent25. Many are () ->
        // Unit or String, so a swap still compiles but wires a callback or label to the wrong
        // slot.
        profileScreenContent25(values, values2, values3, form, coordDMy, coordMy, action5, action8, provider0, visibility1, stateString1, provider1, provider2, provider3, qValue, providerProfileRegion1, providerProfileRegion2, providerProfileRegion3, balance, expression0, servicesScreenKt, servicesScreenKt2, servicesScreenKt3, servicesScreenKt4, servicesScreenKt5, expression, cartBadgeTopOffset, cartBadgeStartOffset, orderBadgeOffset, composer, i)
    }
}
