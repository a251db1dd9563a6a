package ru.dralelor.vkt4.data_classes

/**
 * PATCH user/settings: sets each permission type in types (11..27, see ListSettings) to value (0 or 1).
 */
data class UpdateUserSettingsBody(
    val types: ArrayList<Int>,
    val value: Int
)
