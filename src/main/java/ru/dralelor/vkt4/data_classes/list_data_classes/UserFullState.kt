/*
 * Bundles user info, a balance and several list holders into one Parcelable by writing each part
 * in a fixed sequence: user data, balance, counters, tasks, social networks, permissions, then the
 * active tab's name. createFromParcel reads those parts back in exactly that order, so adding,
 * removing or reordering a field needs the same change on both sides.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

import android.os.Parcel
import android.os.Parcelable

data class UserFullState(
    var userData: UserInfoData,
    var balance: Double,
    var countersData: CountersData,
    var tasksData: TasksData,
    var socNetworksData: SocNetworksData,
    var permissionsData: PermissionsData,
    var activeTab: CurrentActiveTab
):Parcelable
{
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {

        userData.writeToParcel(parcel,0)
        parcel.writeDouble(balance)
        countersData.writeToParcel(parcel,0)
        tasksData.writeToParcel(parcel,0)
        socNetworksData.writeToParcel(parcel,0)
        permissionsData.writeToParcel(parcel,0)
        // The tab is stored by its name rather than its position, and reading maps it back with
        // valueOf; a name with no matching constant makes valueOf throw.
        parcel.writeString(activeTab.name)
    }

    companion object CREATOR: Parcelable.Creator<UserFullState> {
        override fun createFromParcel(parcel: Parcel): UserFullState {

            return UserFullState(
                userData = UserInfoData.CREATOR.createFromParcel(parcel),
                balance = parcel.readDouble(),
                countersData = CountersData.createFromParcel(parcel),
                tasksData = TasksData.createFromParcel(parcel),
                socNetworksData = SocNetworksData.createFromParcel(parcel),
                permissionsData = PermissionsData.createFromParcel(parcel),
                activeTab = CurrentActiveTab.valueOf(parcel.readString()!!),
            )
        }

        override fun newArray(size: Int): Array<UserFullState?> {
            return arrayOfNulls(size)
        }
    }
}
