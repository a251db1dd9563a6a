package ru.dralelor.vkt4.data_classes.list_data_classes

/**
 * ListTask parcels these by name, so renaming a constant breaks restoring parcelled tasks.
 */
enum class ListTaskPerformStatus {
    NOT_DONE, //Не выполнено
    DONE, //Выполнено
    INVALID
}
