package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.BoxKt
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.material3.AndroidMenu_androidKt
import androidx.compose.material3.ButtonKt
import androidx.compose.material3.OutlinedTextFieldKt
import androidx.compose.runtime.Applier
import androidx.compose.runtime.ComposablesKt
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerKt
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambdaKt
import androidx.compose.ui.Alignment
import androidx.compose.ui.ComposedModifierKt
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.node.ComposeUiNode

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
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(
        it: ColumnScope,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        ComposerKt.sourceInformation(`$composer`, "C794@35337L876,809@36317L19,809@36287L126:OrdersScreen.kt#msk8m1")
        // Bits 0x11 equal to 16 means no parameter changed. The body still runs when the composer
        // cannot skip; otherwise the previous output is kept.
        if ((`$changed` and 0x11) != 16 || !`$composer`.skipping) {
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventStart(1466921059, `$changed`, -1, "com.teldedex.app.ui.screens.OrderComplaintScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous> (OrdersScreen.kt:794)")
            }
            // Inlined Box holding the reason button and its dropdown menu
            val boxChanged = 0
            ComposerKt.sourceInformationMarkerStart(`$composer`, 733328855, "CC(Box)P(2,1,3)72@3384L130:Box.kt#2w3rfo")
            val boxModifier: Modifier = Modifier.Companion
            val contentAlignment = Alignment.TopStart
            val propagateMinConstraints = false
            val measurePolicy: MeasurePolicy = BoxKt.maybeCachedBoxMeasurePolicy(contentAlignment, propagateMinConstraints)
            val layoutChanged = boxChanged shl 3 and 0x70
            ComposerKt.sourceInformationMarkerStart(`$composer`, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val compositeKeyHash = ComposablesKt.getCurrentCompositeKeyHash(`$composer`, 0)
            val localMap: CompositionLocalMap = `$composer`.currentCompositionLocalMap
            val materialized = ComposedModifierKt.materializeModifier(`$composer`, boxModifier)
            val factory: () -> ComposeUiNode = ComposeUiNode.Constructor
            val nodeChanged = layoutChanged shl 6 and 0x380 or 6
            ComposerKt.sourceInformationMarkerStart(`$composer`, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            // A UI node can only be emitted while the composer has an Applier, and invalidApplier
            // throws otherwise.
            if (`$composer`.applier !is Applier<*>) {
                ComposablesKt.invalidApplier()
            }
            `$composer`.startReusableNode()
            // A new node is created on first insertion. On recomposition the node already at this
            // position is reused.
            if (`$composer`.inserting) {
                `$composer`.createNode(factory)
            } else {
                `$composer`.useNode()
            }
            val updater = Updater.constructor_impl(`$composer`)
            Updater.set_impl_2(updater, measurePolicy, ComposeUiNode.SetMeasurePolicy)
            Updater.set_impl_2(updater, localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash = ComposeUiNode.SetCompositeKeyHash
            // The key hash is written only on insertion or when it differs from the remembered
            // one, so an unchanged node gets no update.
            if (updater.inserting || updater.rememberedValue() != compositeKeyHash) {
                updater.updateRememberedValue(compositeKeyHash)
                updater.apply(compositeKeyHash, setCompositeKeyHash)
            }
            Updater.set_impl_2(updater, materialized, ComposeUiNode.SetModifier)
            ComposerKt.sourceInformationMarkerStart(`$composer`, -2146769399, "C73@3429L9:Box.kt#2w3rfo")
            ComposerKt.sourceInformationMarkerStart(`$composer`, -308568206, "C795@35392L25,795@35455L250,795@35367L338,799@35789L26,799@35817L374,799@35730L461:OrdersScreen.kt#msk8m1")
            `$composer`.startReplaceGroup(-1949616462)
            ComposerKt.sourceInformation(`$composer`, "CC(remember):OrdersScreen.kt#9igjgp")
            // The lambda is created only while the slot holds Composer.Empty and is then reused,
            // so the button keeps the same callback instance across recompositions. It keeps
            // writing to the reasonExpanded it captured first.
            var openMenu = `$composer`.rememberedValue()
            if (openMenu === Composer.Empty) {
                openMenu = {
                    reasonExpanded.value = true
                }
                `$composer`.updateRememberedValue(openMenu)
            }
            `$composer`.endReplaceGroup()
            ButtonKt.OutlinedButton(openMenu as () -> Unit, SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null), false, null, null, null, null, null, null, ComposableLambdaKt.rememberComposableLambda(1777411179, true, ReasonButtonLabel(cancellationReasons, reasonCode), `$composer`, 54), `$composer`, 805306422, 508)
            val expanded = reasonExpanded.value
            `$composer`.startReplaceGroup(-1949603757)
            ComposerKt.sourceInformation(`$composer`, "CC(remember):OrdersScreen.kt#9igjgp")
            var closeMenu = `$composer`.rememberedValue()
            if (closeMenu === Composer.Empty) {
                closeMenu = {
                    reasonExpanded.value = false
                }
                `$composer`.updateRememberedValue(closeMenu)
            }
            `$composer`.endReplaceGroup()
            // The menu shows while reasonExpanded is true, and dismissing it sets the flag back to
            // false. reasonExpanded is also passed to the menu items.
            AndroidMenu_androidKt.DropdownMenu_IlH_yew(expanded, closeMenu as () -> Unit, null, 0L, null, null, null, 0L, 0.0f, 0.0f, null, ComposableLambdaKt.rememberComposableLambda(-1766806120, true, ReasonMenuItems(cancellationReasons, reasonCode, reasonExpanded), `$composer`, 54), `$composer`, 48, 48, 2044)
            // These two ends close the inner content and Box scope markers in reverse order.
            // endNode then closes the node started above, and the last three ends close the
            // ReusableComposeNode, Layout and Box markers.
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            `$composer`.endNode()
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            ComposerKt.sourceInformationMarkerEnd(`$composer`)
            // The field appears only while "other" is selected. Switching to another code hides it
            // but leaves reasonText as typed.
            if (reasonCode.value == "other") {
                val currentText = reasonText.value
                `$composer`.startReplaceGroup(954007373)
                ComposerKt.sourceInformation(`$composer`, "CC(remember):OrdersScreen.kt#9igjgp")
                var onTextChange = `$composer`.rememberedValue()
                if (onTextChange === Composer.Empty) {
                    onTextChange = { text: String ->
                        reasonText.value = text
                    }
                    `$composer`.updateRememberedValue(onTextChange)
                }
                `$composer`.endReplaceGroup()
                OutlinedTextFieldKt.OutlinedTextField(currentText, onTextChange as (String) -> Unit, SizeKt.`fillMaxWidth$default`(Modifier.Companion, 0.0f, 1, null), false, false, null, `ComposableSingletons$OrdersScreenKt`.INSTANCE.`getLambda_9$app_debug`(), null, null, null, null, null, null, false, null, null, null, false, 0, 3, null, null, null, `$composer`, 1573296, 805306368, 0, 7864248)
            }
            if (ComposerKt.isTraceInProgress()) {
                ComposerKt.traceEventEnd()
            }
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
