/*
 * Holds one user record as immutable values; unlike the other data classes here, it is not
 * Parcelable.
 */
package ru.dralelor.vkt4.data_classes

data class UserX(

    val agent: Int,
    val balance_val: String,
    val banned: Int,
    val deleted: Int,
    val email: String,
    val first: String,
    val id: Int,
    val last: String,
    val limit: Int,
    val nick: String,
    val opt: Int,
    val ref: Int)
