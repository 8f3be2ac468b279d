package io.github.quatetix.mail

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object AuroraTokens {
    val DarkAccent = Color(0xFF3D5AFE)
    val LightAccent = Color(0xFF2F47C9)
    val darkBackground = Color(0xFF111318)
    val darkSurface = Color(0xFF1C1F26)
    val darkText = Color(0xFFE6E8EF)
    val lightBackground = Color(0xFFF7F8FC)
    val lightSurface = Color(0xFFFFFFFF)
    val lightText = Color(0xFF1A1C22)
}

private val listColors = mapOf(
    "amber" to Color(0xFFFFB300),
    "blue" to Color(0xFF1E88E5),
    "green" to Color(0xFF43A047),
    "red" to Color(0xFFE53935),
    "purple" to Color(0xFF8E24AA),
    "teal" to Color(0xFF00897B),
    "orange" to Color(0xFFF4511E),
    "pink" to Color(0xFFD81B60),
    "indigo" to Color(0xFF3949AB),
    "brown" to Color(0xFF6D4C41),
)

internal val listColorNames = listColors.keys.toList()

fun listColor(name: String): Color = listColors[name.lowercase()] ?: AuroraTokens.DarkAccent

@Composable
fun AuroraTheme(content: @Composable () -> Unit) {
    val scheme = if (isSystemInDarkTheme()) {
        darkColorScheme(
            primary = AuroraTokens.DarkAccent,
            onPrimary = Color.White,
            background = AuroraTokens.darkBackground,
            onBackground = AuroraTokens.darkText,
            surface = AuroraTokens.darkSurface,
            onSurface = AuroraTokens.darkText,
        )
    } else {
        lightColorScheme(
            primary = AuroraTokens.LightAccent,
            onPrimary = Color.White,
            background = AuroraTokens.lightBackground,
            onBackground = AuroraTokens.lightText,
            surface = AuroraTokens.lightSurface,
            onSurface = AuroraTokens.lightText,
        )
    }
    MaterialTheme(colorScheme = scheme, content = content)
}
