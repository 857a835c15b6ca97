package app.palm

import android.content.Context

/** A hint's string resource name and the text used when the resource is missing. */
data class HintMessage(val key: String, val defaultText: String)

/** Looks a text up as a string resource by its key's name, else gives the default text. */
object Localizer {
    fun localize(context: Context, key: String, defaultText: String): String {
        val id = context.resources.getIdentifier(key, "string", context.packageName)
        return if (id != 0) context.getString(id) else defaultText
    }
}
