/*
 * Represents one permission entry, with its type, a mutable value, a name and the int of its
 * parent permission, and makes it Parcelable in that field order.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class PermissionUnit (val type: Int,
                           var value: Int,
                           val permissionName: String,
                           val parentPermission: Int): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(type)
        // value is the only mutable field, so the parcel carries whatever value holds at the
        // moment of writing.
        parcel.writeInt(value)
        parcel.writeString(permissionName)
        parcel.writeInt(parentPermission)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PermissionUnit> {
        override fun createFromParcel(parcel: Parcel): PermissionUnit {
            // Reads int, int, string, int in write order; a null name in the parcel makes !!
            // throw.
            return PermissionUnit(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.readInt())
        }

        override fun newArray(size: Int): Array<PermissionUnit?> {
            return arrayOfNulls(size)
        }
    }
}
