/*
 * Nests a Task under the JSON key task for Gson.
 */
package ru.dralelor.vkt4.data_classes

import com.google.gson.annotations.SerializedName

data class CreateNewTaskWrapper(
    @SerializedName("task")
    var task: Task
)
