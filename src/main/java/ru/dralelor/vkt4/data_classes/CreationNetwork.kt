/*
 * Holds an integer code, two strings and a list of CreationType items, and parcels the list as a
 * count followed by each item written inline.
 */
package ru.dralelor.vkt4.data_classes

import android.os.Parcel
import android.os.Parcelable

data class CreationNetwork(val wtype:Int, val name:String, val image:String, val types:ArrayList<CreationType>): Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(wtype)
        dest.writeString(name)
        dest.writeString(image)
        dest.writeInt(types.size)
        // Items are written without a class marker, so they are read back through
        // CreationType.createFromParcel directly.
        for (type in types) type.writeToParcel(dest, 0)

    }
    companion object CREATOR : Parcelable.Creator<CreationNetwork> {
        override fun createFromParcel(source: Parcel): CreationNetwork {
            val wtype = source.readInt()
            val name = source.readString()!!
            val image = source.readString()!!
            val types = ArrayList<CreationType>()
            var cnt = source.readInt()

            // Reads exactly cnt items: a count of 2 adds two, and a count of 0 leaves the list
            // empty.
            while (cnt != 0) {
                types.add(CreationType.createFromParcel(source))
                cnt--
            }


            return CreationNetwork(wtype, name, image, types)
        }

        override fun newArray(size: Int): Array<CreationNetwork?> {
            return arrayOfNulls(size)
        }
    }
}
