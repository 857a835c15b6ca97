package app.palm

/** The SDK's screen colours, as ARGB integers, in [SdkTheme]'s order. */
data class ThemeColors(
    val backgroundColor: Int,
    val surfaceColor: Int,
    val outlineColor: Int,
    val textColor: Int,
    val secondaryTextColor: Int,
    val scrimColor: Int,
    val scrimBorderColor: Int,
    val buttonColor: Int,
    val iconColor: Int,
    val headingColor: Int,
    val disabledColor: Int,
    val linkColor: Int,
    val pressedColor: Int,
    val fillColor: Int,
    val trackColor: Int,
    val errorColor: Int,
    val activeColor: Int,
    val shadowColor: Int,
)
