/*
 * Carries one user's id, email, names, avatar and list of problems across Android Parcels.
 * writeToParcel and Creator.createFromParcel must keep the same field order, because a Parcel is
 * read back strictly in the order it was written. The problem list is written as a count followed
 * by each UserProblem's own fields.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class UserInfoData(
    val id: Int,
    val email: String,
    val firstName: String,
    val lastName: String,
    val avatar: String,
    val problems: ArrayList<UserProblem>
) : Parcelable {
    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserInfoData> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeString(email)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(avatar)
        // The size goes before the elements so the reader knows how many UserProblem records
        // follow; for example, two problems give the count 2 and then four strings.
        parcel.writeInt(problems.size)
        problems.forEach { it.writeToParcel(parcel, 0) }
    }

    class Creator : Parcelable.Creator<UserInfoData> {
        override fun createFromParcel(src: Parcel): UserInfoData {
            val id = src.readInt()
            // A null read here throws, so every string field must have been written non-null.
            val email = src.readString()!!
            val firstName = src.readString()!!
            val lastName = src.readString()!!
            val avatar = src.readString()!!
            val problemsSize = src.readInt()
            val problemsArray = ArrayList<UserProblem>(problemsSize)
            for(i in 0 until problemsSize){
                problemsArray.add( UserProblem.CREATOR.createFromParcel(src))
            }
            return UserInfoData(id, email, firstName, lastName, avatar, problemsArray)
        }

        override fun newArray(size: Int): Array<UserInfoData?> {
            return arrayOfNulls(size)
        }
    }


}
