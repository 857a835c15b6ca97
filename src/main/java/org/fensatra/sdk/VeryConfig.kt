package org.fensatra.sdk

import android.os.Parcel
import android.os.Parcelable
import app.palm.VeryConfigCreator

/**
 * How a host app configures the liveness check. [baseUrl] points the SDK at its API server; null
 * keeps the built-in one.
 */
data class VeryConfig(
    val apiKey: String?,
    val baseUrl: String? = null,
    val theme: String? = null,
    val returnUrl: String? = null,
    val cancelEnabled: Boolean = true,
) : Parcelable {
    /** Written in the order [VeryConfigCreator] reads. */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(apiKey)
        dest.writeString(baseUrl)
        dest.writeString(theme)
        dest.writeString(returnUrl)
        dest.writeInt(if (cancelEnabled) 1 else 0)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<VeryConfig> = VeryConfigCreator
    }
}
