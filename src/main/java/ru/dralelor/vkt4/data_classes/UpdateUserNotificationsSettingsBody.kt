package ru.dralelor.vkt4.data_classes

/**
 * PATCH user/settings: the task notifications flag (permission type 1), 0 or 1.
 */
data class UpdateUserNotificationsSettingsBody(
    val notifications: Int
)
