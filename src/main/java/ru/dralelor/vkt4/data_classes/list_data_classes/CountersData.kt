/*
 * Holds three task counts, for available, done and invalid tasks, and makes them Parcelable by
 * writing them as three ints in declaration order.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class CountersData (
    var availableTasksCount: Int,
    var doneTasksCount: Int,
    var invalidTasksCount: Int): Parcelable{

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(availableTasksCount)
        parcel.writeInt(doneTasksCount)
        parcel.writeInt(invalidTasksCount)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<CountersData> {
        override fun createFromParcel(parcel: Parcel): CountersData {
            // Kotlin evaluates arguments left to right, so the three readInt calls restore the
            // available, done and invalid counts in the order writeToParcel wrote them; swapping
            // either side silently mixes up the counts.
            return CountersData(
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt())
        }

        override fun newArray(size: Int): Array<CountersData?> {
            return arrayOfNulls(size)
        }
    }
}
