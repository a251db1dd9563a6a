/*
 * Holds one history entry as nine strings and lets Android pass it between components by writing
 * them to a Parcel and reading them back in the same order.
 */
package ru.dralelor.vkt4.data_classes

import android.os.Parcel
import android.os.Parcelable

data class HistoryItem(
    val id: String,
    val type: String,
    val sum: String,
    val method: String,
    val extra: String,
    val date: String,
    val status: String,
    val status_id: String,
    val method_name: String
) : Parcelable {
    override fun describeContents() = 0

    /**
     * The write order must match the read order in createFromParcel, because Parcel strings are
     * read by position.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(type)
        parcel.writeString(sum)
        parcel.writeString(method)
        parcel.writeString(extra)
        parcel.writeString(date)
        parcel.writeString(status)
        parcel.writeString(status_id)
        parcel.writeString(method_name)

    }

    class Creator : Parcelable.Creator<HistoryItem> {
        /**
         * Each value is asserted non-null, so a missing or null string throws.
         */
        override fun createFromParcel(parcel: Parcel) = HistoryItem(
            parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
            parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!
        )

        override fun newArray(size: Int): Array<HistoryItem?> {
            return arrayOfNulls(size)
        }

    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<HistoryItem> = Creator()
    }
}
