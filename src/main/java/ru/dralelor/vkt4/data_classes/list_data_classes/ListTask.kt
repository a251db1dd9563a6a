/*
 * Describes one task in a list, with its url, price, type names, instruction, completion date and
 * perform status, and makes it Parcelable. Only url and performStatus are var, so they can change
 * after creation. writeToParcel and createFromParcel must keep the same eleven-field order.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class ListTask(
    val id: Int,
    val type: Int,
    val wtype: Int,
    var url: String,
    val price: String,
    val startState: String,
    val typeNameFirst: String,
    val typeNameLast: String,
    val instruction: String,
    val doneDate: String?,
    var performStatus: ListTaskPerformStatus): Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(id)
        parcel.writeInt(type)
        parcel.writeInt(wtype)
        parcel.writeString(url)
        parcel.writeString(price)
        parcel.writeString(startState)
        parcel.writeString(typeNameFirst)
        parcel.writeString(typeNameLast)
        parcel.writeString(instruction)
        // doneDate may be null; writeString accepts null, and its matching read is the only
        // readString without !!.
        parcel.writeString(doneDate)
        // The status is written as its enum name, for example DONE as the string "DONE", and
        // valueOf turns it back; renaming a constant changes the string that is written.
        parcel.writeString(performStatus.name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ListTask> {
        override fun createFromParcel(parcel: Parcel): ListTask {
            return ListTask(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString(),
                ListTaskPerformStatus.valueOf(parcel.readString()!!)
            )
        }

        override fun newArray(size: Int): Array<ListTask?> {
            return arrayOfNulls(size)
        }
    }
}
