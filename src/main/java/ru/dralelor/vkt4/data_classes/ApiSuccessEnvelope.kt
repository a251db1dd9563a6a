/*
 * Holds any payload type under one field named data.
 */
package ru.dralelor.vkt4.data_classes

data class ApiSuccessEnvelope<T>(val data: T)
