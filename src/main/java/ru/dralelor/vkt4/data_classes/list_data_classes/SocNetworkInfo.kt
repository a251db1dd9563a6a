/*
 * Writes three strings and a list of UserProblem values to a Parcel and reads them back in the
 * same order: name, link, photo, then the problem count and each problem.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class SocNetworkInfo(
    val networkName:String,
    val link:String,
    val photo:String,
    val problems : ArrayList<UserProblem>,
) : Parcelable
{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeString(networkName)
            writeString(link)
            writeString(photo)
            // The count lets the reader size the list and know when to stop; an empty list writes
            // 0 and no elements.
            writeInt(problems.size)
            for(i in problems)
                i.writeToParcel(this,0)
        }
    }

    companion object CREATOR: Parcelable.Creator<SocNetworkInfo> {
        override fun createFromParcel(parcel: Parcel): SocNetworkInfo {

            // Named arguments are still evaluated in source order, which matches the write order;
            // each readString()!! throws NullPointerException if the parcel holds a null at that
            // position.
            return SocNetworkInfo(
                networkName = parcel.readString()!!,
                link = parcel.readString()!!,
                photo = parcel.readString()!!,
                problems = parcel.readInt().let { problemsSize ->
                    ArrayList<UserProblem>(problemsSize).apply {
                        for(i in 0 until problemsSize)
                            add(UserProblem.CREATOR.createFromParcel(parcel))
                    }
                }
            )
        }

        override fun newArray(size: Int): Array<SocNetworkInfo?> {
            return arrayOfNulls(size)
        }
    }
}
