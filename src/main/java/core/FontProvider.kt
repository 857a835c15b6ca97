package core

import android.content.Context
import android.graphics.Typeface

/** The SDK's text typeface: the system sans-serif, medium weight. */
object FontProvider {
    fun typeface(context: Context): Typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
}
