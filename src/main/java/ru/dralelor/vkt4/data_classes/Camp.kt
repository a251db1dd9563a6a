/*
 * Carries two integers and four strings and converts them to and from an Android Parcel, so the
 * object can be passed in a Bundle or Intent.
 */
package ru.dralelor.vkt4.data_classes

import android.os.Parcel
import android.os.Parcelable

data class Camp(val camp_id:Int, val wtype:Int, val task_status_name:String, val task_name:String, val type_name:String, val task_url:String):
    Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(camp_id)
        dest.writeInt(wtype)
        dest.writeString(task_status_name)
        dest.writeString(task_name)
        dest.writeString(type_name)
        dest.writeString(task_url)
    }
    companion object CREATOR : Parcelable.Creator<Camp> {
        override fun createFromParcel(source: Parcel): Camp {
            // Reads must follow the write order of two ints then four strings, and each !! throws
            // if a string comes back null.
            return Camp(source.readInt(), source.readInt(), source.readString()!!, source.readString()!!, source.readString()!!, source.readString()!!)
        }

        override fun newArray(size: Int): Array<Camp?> {
            return arrayOfNulls(size)
        }
    }
}
