/*
 * Holds one task's fields as an immutable value that Android can write into a Parcel and rebuild
 * from one.
 */
package ru.dralelor.vkt4.data_classes

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Task (
        val task_uid : Int,
        val url: String?,
        val type: String,
        val text: String,
        val wtype: Int,
        val quantity: String,
        val status: Int,
        val towns: String,
        val ref_task: Int,
        val country: Int,
        val min_age: Int,
        val max_age: Int,
        val sex: Int,
        val min_on: Int,
        val max_on: Int,
        val price: String,
        val task_name: String,
        val moderated: Int,
        val parent_task: Int,
        val near_towns: Boolean,
        val daily_limit: Int,
        val date: String,
        val stop_date: String,
        val id: Int,
        val start_state: String,
        val type_name: String
) : Parcelable
