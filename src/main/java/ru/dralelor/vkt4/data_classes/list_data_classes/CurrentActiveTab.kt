/*
 * Lists the three task tabs the code can switch between: available, done and invalid.
 */
package ru.dralelor.vkt4.data_classes.list_data_classes

enum class CurrentActiveTab{
    AVAILABLE_TASKS,
    DONE_TASKS,
    INVALID_TASKS
}
