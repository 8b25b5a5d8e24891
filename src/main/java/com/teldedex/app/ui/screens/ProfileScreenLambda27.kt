package com.teldedex.app.ui.screens

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composer

class ProfileScreenLambda27(
    private val figure: PaddingValues,
    private val deviceX: List<Boolean>,
    private val id: String,
    private val cartBadgeAction: () -> Unit,
    private val topBarCartAction: () -> Unit,
    private val lambdaWithPlan: (String) -> Unit,
    private val lambdaBalance: (Int) -> Unit,
    private val overallWellnessPlan: (String, String) -> Unit,
    private val visualSoundNoteContent: (String) -> Unit,
    private val i: Int,
) : Function2<Composer, Int, Unit> {
    override operator fun invoke(composer: Composer, i: Int) {
        // this.i is the captured field, while the bare i is the invoke argument that shadows it.
        // Passing one for the other compiles silently.
        profileScreenContent27(figure, deviceX, id, cartBadgeAction, topBarCartAction, lambdaWithPlan, lambdaBalance, overallWellnessPlan, visualSoundNoteContent, this.i, composer, i);
    }
}
