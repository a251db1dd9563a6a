/*
 * Carries a list of PermissionUnit values through a Parcel as a count followed by each element in
 * list order, and createFromParcel reads the same layout back.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class PermissionsData (
    val permissions:ArrayList<PermissionUnit>,
): Parcelable
{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeInt(permissions.size)
        for (i in permissions)
            i.writeToParcel(parcel,0)

    }

    companion object CREATOR: Parcelable.Creator<PermissionsData> {
        override fun createFromParcel(parcel: Parcel): PermissionsData {

            // Reading the count first fixes how many elements follow; a count of 0 yields an empty
            // list and reads nothing more from the parcel.
            val listPermissionsSize = parcel.readInt()
            val listPermissions = ArrayList<PermissionUnit>(listPermissionsSize)

            for(i in 0 until listPermissionsSize)
                listPermissions.add(PermissionUnit.createFromParcel(parcel))

            return PermissionsData (listPermissions)
        }

        override fun newArray(size: Int): Array<PermissionsData?> {
            return arrayOfNulls(size)
        }
    }
}
