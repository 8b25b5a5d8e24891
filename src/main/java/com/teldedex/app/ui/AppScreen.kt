package com.teldedex.app.ui

/**
 * The screens of the app's root; [AppState.screen] holds the one that shows.
 */
sealed class AppScreen {
    data object Home : AppScreen()
    data object Orders : AppScreen()
    data object ProviderOrders : AppScreen()
}
