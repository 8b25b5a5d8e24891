/*
 * Callback that records which order a complaint is about by storing its id in the shared complaint
 * state.
 */
package com.teldedex.app.ui.screens

import androidx.compose.runtime.MutableState
import com.teldedex.app.model.ServiceOrder

internal class SetComplaintOrderAction(
    private val complaintOrderIdState: MutableState<String?>
) : (ServiceOrder) -> Unit {
    override fun invoke(order: ServiceOrder) {
        setComplaintOrderId(complaintOrderIdState, order.id)
    }
}
