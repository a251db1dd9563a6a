/*
 * Moves a list of ListTask values through a Parcel as a count followed by each task, and
 * createFromParcel rebuilds them in the same order.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class TasksData (
    val tasks:ArrayList<ListTask>,
): Parcelable
{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        parcel.writeInt(tasks.size)
        for (i in tasks)
            i.writeToParcel(parcel,0)

    }

    companion object CREATOR: Parcelable.Creator<TasksData> {
        override fun createFromParcel(parcel: Parcel): TasksData {

            val listTaskSize = parcel.readInt()
            // The read count becomes the list's initial capacity; a negative count makes this
            // ArrayList constructor throw IllegalArgumentException.
            val listTask = ArrayList<ListTask>(listTaskSize)

            for(i in 0 until listTaskSize)
                listTask.add(ListTask.createFromParcel(parcel))

            return TasksData (listTask)
        }

        override fun newArray(size: Int): Array<TasksData?> {
            return arrayOfNulls(size)
        }
    }
}
