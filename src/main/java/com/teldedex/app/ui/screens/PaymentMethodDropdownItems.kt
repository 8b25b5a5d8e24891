package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.teldedex.app.model.PaymentMethod

/**
 * Daftar item dropdown metode pembayaran; memilih item memanggil onSelected lalu menutup menu.
 */
internal class PaymentMethodDropdownItems(
    private val options: List<PaymentMethod>,
    private val onSelected: (PaymentMethod) -> Unit,
    private val expanded: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content() {
        // Each option gets its own click handler, remembered against the callback and method, so
        // recomposition reuses it until either changes.
        options.forEach { method ->
            val onClick = remember(onSelected, method) {
                {
                    // The selection is reported before the menu is closed.
                    onSelected(method)
                    expanded.value = false
                }
            }
            DropdownMenuItem(
                text = { PaymentMethodDropdownItemLabel(method) },
                onClick = onClick
            )
        }
    }
}

@Composable
private fun PaymentMethodDropdownItemLabel(method: PaymentMethod) = Text(method.label)
