/*
 * Defines the app's brand colors, its Inter font family and a Material 3 light theme, then wraps
 * composable content in that theme. The theme builds a light color scheme from four of the brand
 * colors and copies every type style from the enclosing typography, setting Inter, weight, size,
 * zero letter spacing and line height on each.
 */
package com.teldedex.app.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.teldedex.app.R

/**
 * Colors are ARGB hex, so the leading FF makes each one fully opaque.
 */
val LocalGreen = Color(0xFF00933D)
val TrustBlue = Color(0xFF2870D9)
val SoftBackground = Color(0xFFFFFFFF)
val DarkText = Color(0xFF1F2A24)
val MutedText = Color(0xFF68756E)
val Gold = Color(0xFFFFC928)

/**
 * Maps four weights to bundled font resources. A style that asks for any other weight gets the
 * nearest available face through Compose's font matching.
 */
private val Inter = FontFamily(
    Font(R.font.inter_regular, FontWeight.Normal),
    Font(R.font.inter_medium, FontWeight.Medium),
    Font(R.font.inter_semibold, FontWeight.SemiBold),
    Font(R.font.inter_bold, FontWeight.Bold)
)

/**
 * Call this around screen content so that MaterialTheme lookups inside it resolve to this palette
 * and typography.
 */
@Composable
fun HoreHeroTheme(content: @Composable () -> Unit) {
    // Only primary, secondary, background and surface are set, so every other color role keeps the
    // lightColorScheme default. The typography copies start from MaterialTheme.typography as seen
    // by the caller, so any field not overridden comes from an outer theme, or from the Material
    // defaults when there is none. Line heights run about 1.4 to 1.5 times the font size, for
    // example 16.sp becomes 24.sp and 28.sp becomes 40.sp.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = LocalGreen,
            secondary = Gold,
            background = SoftBackground,
            surface = Color.White
        ),
        typography = MaterialTheme.typography.copy(
            displayLarge = MaterialTheme.typography.displayLarge.copy(fontFamily = Inter, fontWeight = FontWeight.Bold, fontSize = 28.sp, letterSpacing = 0.sp, lineHeight = 40.sp),
            displayMedium = MaterialTheme.typography.displayMedium.copy(fontFamily = Inter, fontWeight = FontWeight.Bold, fontSize = 26.sp, letterSpacing = 0.sp, lineHeight = 38.sp),
            displaySmall = MaterialTheme.typography.displaySmall.copy(fontFamily = Inter, fontWeight = FontWeight.Bold, fontSize = 24.sp, letterSpacing = 0.sp, lineHeight = 34.sp),
            headlineLarge = MaterialTheme.typography.headlineLarge.copy(fontFamily = Inter, fontWeight = FontWeight.Bold, fontSize = 28.sp, letterSpacing = 0.sp, lineHeight = 40.sp),
            headlineMedium = MaterialTheme.typography.headlineMedium.copy(fontFamily = Inter, fontWeight = FontWeight.Bold, fontSize = 26.sp, letterSpacing = 0.sp, lineHeight = 38.sp),
            headlineSmall = MaterialTheme.typography.headlineSmall.copy(fontFamily = Inter, fontWeight = FontWeight.Bold, fontSize = 24.sp, letterSpacing = 0.sp, lineHeight = 34.sp),
            titleLarge = MaterialTheme.typography.titleLarge.copy(fontFamily = Inter, fontWeight = FontWeight.SemiBold, fontSize = 20.sp, letterSpacing = 0.sp, lineHeight = 30.sp),
            titleMedium = MaterialTheme.typography.titleMedium.copy(fontFamily = Inter, fontWeight = FontWeight.SemiBold, fontSize = 18.sp, letterSpacing = 0.sp, lineHeight = 27.sp),
            titleSmall = MaterialTheme.typography.titleSmall.copy(fontFamily = Inter, fontWeight = FontWeight.Medium, fontSize = 16.sp, letterSpacing = 0.sp, lineHeight = 24.sp),
            bodyLarge = MaterialTheme.typography.bodyLarge.copy(fontFamily = Inter, fontWeight = FontWeight.Normal, fontSize = 16.sp, letterSpacing = 0.sp, lineHeight = 24.sp),
            bodyMedium = MaterialTheme.typography.bodyMedium.copy(fontFamily = Inter, fontWeight = FontWeight.Normal, fontSize = 14.sp, letterSpacing = 0.sp, lineHeight = 21.sp),
            bodySmall = MaterialTheme.typography.bodySmall.copy(fontFamily = Inter, fontWeight = FontWeight.Normal, fontSize = 12.sp, letterSpacing = 0.sp, lineHeight = 18.sp),
            labelLarge = MaterialTheme.typography.labelLarge.copy(fontFamily = Inter, fontWeight = FontWeight.SemiBold, fontSize = 16.sp, letterSpacing = 0.sp, lineHeight = 24.sp),
            labelMedium = MaterialTheme.typography.labelMedium.copy(fontFamily = Inter, fontWeight = FontWeight.Medium, fontSize = 14.sp, letterSpacing = 0.sp, lineHeight = 20.sp),
            labelSmall = MaterialTheme.typography.labelSmall.copy(fontFamily = Inter, fontWeight = FontWeight.SemiBold, fontSize = 12.sp, letterSpacing = 0.sp, lineHeight = 17.sp)
        ),
        content = content
    )
}
