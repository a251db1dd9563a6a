/*
 * Describes one creation option with two integer codes, name, price, description, settings and
 * optional link examples, and parcels them field by field in a fixed order.
 */
package ru.dralelor.vkt4.data_classes

import android.os.Parcel
import android.os.Parcelable

data class CreationType(val type:Int, val wtype:Int, val name:String, var price:String, var desc:String, val settings:List<String>, val linkExamples:List<String>?): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeInt(wtype)
        dest.writeString(name)
        dest.writeString(price)
        dest.writeString(desc)
        dest.writeStringList(settings)
        // linkExamples may be null; writeStringList records a null list and createStringArrayList
        // returns null for it, so a null field survives the round trip while settings is forced
        // non-null.
        dest.writeStringList(linkExamples)
    }

    companion object CREATOR : Parcelable.Creator<CreationType> {
        override fun createFromParcel(source: Parcel): CreationType {
            return CreationType(source.readInt(), source.readInt(), source.readString()!!, source.readString()!!,
                source.readString()!!, source.createStringArrayList()!!, source.createStringArrayList())
        }

        override fun newArray(size: Int): Array<CreationType?> {
            return arrayOfNulls(size)
        }

    }
}
