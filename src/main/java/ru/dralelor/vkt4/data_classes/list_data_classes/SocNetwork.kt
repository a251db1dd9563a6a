/*
 * Sends a type code and an optional SocNetworkInfo through a Parcel, using an int flag to record
 * whether the info is present.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class SocNetwork(
    val wtype:Int,
    val networkData: SocNetworkInfo?,
): Parcelable
{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeInt(wtype)
            // presence flag: 1 when networkData follows, 0 otherwise
            if(networkData != null)
            {
                writeInt(1)
                networkData.writeToParcel(parcel,0)
            }
            else
                writeInt(0)
        }
    }

    companion object CREATOR: Parcelable.Creator<SocNetwork> {
        override fun createFromParcel(parcel: Parcel): SocNetwork {
            // Arguments are evaluated in source order, so wtype is read before the flag, matching
            // the write order; any nonzero flag, not only 1, makes it read a SocNetworkInfo next.
            return SocNetwork(
                wtype = parcel.readInt(),
                networkData = if(parcel.readInt() != 0) SocNetworkInfo.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<SocNetwork?> {
            return arrayOfNulls(size)
        }
    }
}
