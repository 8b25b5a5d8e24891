/*
 * Click action that marks one order as selected by writing its id into the shared selection state.
 */
package com.teldedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.teldedex.app.model.ServiceOrder

internal class SelectOrderAction(
    private val order: ServiceOrder,
    private val selectedOrderIdState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        setSelectedOrderId(selectedOrderIdState, order.id)
    }
}
