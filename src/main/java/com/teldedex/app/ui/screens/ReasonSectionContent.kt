package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

/**
 * Body of the cancellation reason section: an outlined button that opens a dropdown of reasons,
 * and a text field shown only for the "other" code. All state lives in the three MutableState
 * holders passed in, so the caller sees every change.
 */
internal class ReasonSectionContent(
    private val reasonExpanded: MutableState<Boolean>,
    private val cancellationReasons: List<Pair<String, String>>,
    private val reasonCode: MutableState<String>,
    private val reasonText: MutableState<String>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(
        scope: ColumnScope,
    ) {
        // A Box holding the reason button and its dropdown menu
        Box {
            // remember creates the lambda on the first composition and then reuses it,
            // so the button keeps the same callback instance across recompositions. It keeps
            // writing to the reasonExpanded it captured first.
            val openMenu = remember {
                {
                    reasonExpanded.value = true
                }
            }
            OutlinedButton(openMenu, Modifier.fillMaxWidth()) { ReasonButtonLabel(cancellationReasons, reasonCode) }
            val expanded = reasonExpanded.value
            // The menu shows while reasonExpanded is true, and dismissing it sets the flag back to
            // false. reasonExpanded is also passed to the menu items.
            DropdownMenu(expanded, { reasonExpanded.value = false }) { ReasonMenuItems(cancellationReasons, reasonCode, reasonExpanded) }
        }
        // The field appears only while "other" is selected. Switching to another code hides it
        // but leaves reasonText as typed.
        if (reasonCode.value == "other") {
            val currentText = reasonText.value
            OutlinedTextField(currentText, { text: String ->
                reasonText.value = text
            }, Modifier.fillMaxWidth(), label = { Text("Alasan lainnya") }, minLines = 3)
        }
    }
}

// The chosen reason's label, or a prompt while none is chosen.
@Composable
private fun RowScope.ReasonButtonLabel(cancellationReasons: List<Pair<String, String>>, reasonCode: MutableState<String>) {
    Text(cancellationReasons.firstOrNull { it.first == reasonCode.value }?.second ?: "Pilih alasan pembatalan", Modifier.weight(1f))
    Icon(Icons.Default.ArrowDropDown, null)
}

// One item per reason; choosing one sets its code and closes the menu.
@Composable
private fun ReasonMenuItems(cancellationReasons: List<Pair<String, String>>, reasonCode: MutableState<String>, reasonExpanded: MutableState<Boolean>) {
    cancellationReasons.forEach { (code, label) ->
        DropdownMenuItem({ Text(label) }, {
            reasonCode.value = code
            reasonExpanded.value = false
        })
    }
}
