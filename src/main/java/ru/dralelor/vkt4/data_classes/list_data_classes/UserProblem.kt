/*
 * Holds one problem's fix link and description and parcels them as two strings in that order,
 * which createFromParcel reads back in the same order.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class UserProblem(
    val fixLink: String,
    val problemDesc: String
): Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserProblem> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(fixLink)
        parcel.writeString(problemDesc)
    }

    class Creator : Parcelable.Creator<UserProblem> {
        override fun createFromParcel(src: Parcel): UserProblem {
            // Named arguments are evaluated in written order, so fixLink takes the first string
            // and problemDesc the second.
            return UserProblem(
                fixLink = src.readString()!!,
                problemDesc = src.readString()!!
            )
        }

        override fun newArray(size: Int): Array<UserProblem?> {
            return arrayOfNulls(size)
        }
    }

}
