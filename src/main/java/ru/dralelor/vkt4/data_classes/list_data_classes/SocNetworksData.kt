/*
 * Passes a list of SocNetwork entries through a Parcel as a count and then each entry;
 * createFromParcel must read in that same order because the parcel is consumed sequentially.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class SocNetworksData(
    val socNetworks:ArrayList<SocNetwork>
): Parcelable
{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeInt(socNetworks.size)
        for (i in socNetworks)
            i.writeToParcel(parcel,0)

    }

    companion object CREATOR: Parcelable.Creator<SocNetworksData> {
        override fun createFromParcel(parcel: Parcel): SocNetworksData {

            // With a count of 0 the loop never runs and an empty list is returned.
            val listSocNetworkSize = parcel.readInt()
            val listSocNetwork = ArrayList<SocNetwork>(listSocNetworkSize)

            for(i in 0 until listSocNetworkSize)
                listSocNetwork.add(SocNetwork.createFromParcel(parcel))

            return SocNetworksData (listSocNetwork)
        }

        override fun newArray(size: Int): Array<SocNetworksData?> {
            return arrayOfNulls(size)
        }
    }
}
