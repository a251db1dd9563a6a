package ru.dralelor.vkt4.data_classes

/**
 * Generic wrapper whose only field, data, carries the payload of a successful response.
 */
data class ApiSuccessEnvelop<T>(val data: T)
