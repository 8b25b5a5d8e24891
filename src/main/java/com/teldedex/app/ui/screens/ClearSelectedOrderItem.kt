/*
 * Shows a full-width outlined button in a lazy list that clears the caller's selected order id.
 * The click is the only place this item writes the id, and it always writes null.
 */
package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.teldedex.app.ui.theme.localGreen

@Composable
internal fun LazyItemScope.ClearSelectedOrderItem(
    selectedOrderId: MutableState<String?>
) {
    // The handler is remembered per state holder, so recomposition reuses one lambda as long as
    // the same MutableState is passed in.
    val onClick = remember(selectedOrderId) {
        {
            // Null means no order is selected, so the screen can go back to showing the list.
            selectedOrderId.value = null
        }
    }
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = ButtonDefaults.outlinedButtonColors(
            contentColor = localGreen,
        ),
        content = { Text("Kembali ke daftar pesanan") },
    )
}
