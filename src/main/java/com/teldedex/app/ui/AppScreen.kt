package com.teldedex.app.ui

/**
 * The screens of the app's root; [AppState.screen] holds the one that shows.
 */
sealed class AppScreen {
    data object Home : AppScreen()
    data object Profile : AppScreen()
    data object ConsumerLogin : AppScreen()
    data object EditProfile : AppScreen()
}
