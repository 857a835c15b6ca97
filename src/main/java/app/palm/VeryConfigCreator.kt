/*
 * Rebuilds a VeryConfig from a Parcel by reading four strings and then an int, in an order that
 * must match how the config was written.
 */
package app.palm

import android.os.Parcel
import android.os.Parcelable
import org.fensatra.sdk.VeryConfig

object VeryConfigCreator : Parcelable.Creator<VeryConfig> {
    override fun createFromParcel(source: Parcel): VeryConfig = VeryConfig(
        apiKey = source.readString(),
        baseUrl = source.readString(),
        theme = source.readString(),
        returnUrl = source.readString(),
        cancelEnabled = source.readInt() != 0
    )

    override fun newArray(size: Int): Array<VeryConfig?> = arrayOfNulls(size)
}
