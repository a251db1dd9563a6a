/*
 * Pairs a token string with a UserX value in one object.
 */
package ru.dralelor.vkt4.data_classes

data class Data(val token: String, val user: UserX)
