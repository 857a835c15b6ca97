/*
 * Holds two fixed ThemeColors palettes, light and dark, and picks one either by name or from the
 * device's night-mode setting. Both palettes pass eighteen colors by position, so their order must
 * match the ThemeColors constructor.
 */
package app.palm

import android.content.Context
import android.content.res.Configuration
import android.graphics.Color.parseColor

/**
 * Theme color definitions.
 * Values are ARGB integers compatible with Android Color.
 */
object SdkTheme {

    /**
     * Hex literals with alpha above 0x7F, such as 0x99000000, exceed Int range and need toInt(),
     * while 0x33000000 fits as is. parseColor strings without an alpha part give fully opaque
     * colors.
     */
    private val light = ThemeColors(
        parseColor("#FFFFFF"),
        parseColor("#F6F7F8"),
        0x33000000,
        parseColor("#000000"),
        0x99000000.toInt(),
        parseColor("#E5E5E5"),
        parseColor("#E5E5E5"),
        parseColor("#000000"),
        parseColor("#FFFFFF"),
        parseColor("#000000"),
        0x33000000,
        parseColor("#000000"),
        0x33000000,
        parseColor("#000000"),
        parseColor("#E0E4EA"),
        parseColor("#C90508"),
        parseColor("#2A2A2A"),
        parseColor("#FFB870"),
    )

    /**
     * The second and seventh colors are fully transparent 0x00000000 here, where the light palette
     * uses opaque grays.
     */
    private val dark = ThemeColors(
        0xFF000000.toInt(),
        0x00000000,
        0x33FFFFFF,
        parseColor("#FFFFFF"),
        0x99FFFFFF.toInt(),
        0xFF000000.toInt(),
        0x00000000,
        parseColor("#FFFFFF"),
        parseColor("#000000"),
        parseColor("#FFFFFF"),
        0x33FFFFFF,
        parseColor("#FFFFFF"),
        0x1AFFFFFF,
        parseColor("#FFFFFF"),
        parseColor("#3A3F45"),
        parseColor("#C90508"),
        parseColor("#FFF4D6"),
        parseColor("#FFB870"),
    )

    fun getLightTheme(): ThemeColors = light
    fun getDarkTheme(): ThemeColors = dark

    /** Reads the current system theme from Configuration. */
    fun currentSystemTheme(context: Context): ThemeColors {
        // Masking uiMode keeps only the night bits, so both NIGHT_NO and NIGHT_UNDEFINED fall
        // through to light.
        val isDark = (context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        return if (isDark) dark else light
    }

    /** Resolves a theme from the config string; anything but "light" or "dark" follows the OS. */
    fun resolveTheme(context: Context, themeName: String?): ThemeColors {
        // Matching is exact and case-sensitive, so "Dark" or null follows the system theme.
        return when (themeName) {
            "light" -> light
            "dark" -> dark
            else -> currentSystemTheme(context)
        }
    }
}
