package com.teldedex.app.ui.theme

// Theme.kt's colours under the lower-case names that most screens import.
val localGreen = LocalGreen
val trustBlue = TrustBlue
val softBackground = SoftBackground
val darkText = DarkText
val mutedText = MutedText
val gold = Gold
