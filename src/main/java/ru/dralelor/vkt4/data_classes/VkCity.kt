/*
 * Pairs a city id with its full name and makes the pair Parcelable, so it can be passed through
 * Android parcels; writing and reading use the same field order.
 */
package ru.dralelor.vkt4.data_classes

import android.os.Parcel
import android.os.Parcelable

data class VkCity (
    var cityId: String,
    var cityFullName: String): Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(cityId)
        parcel.writeString(cityFullName)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<VkCity> {
        override fun createFromParcel(parcel: Parcel): VkCity {
            // Reads in write order, id then full name; a null string in the parcel makes !! throw
            // a NullPointerException.
            return VkCity(parcel.readString()!!, parcel.readString()!!)
        }

        override fun newArray(size: Int): Array<VkCity?> {
            return arrayOfNulls(size)
        }
    }
}
