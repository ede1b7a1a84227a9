/*
 * Carries one task's texts and its category icon and name between TaskDatabase and the task list.
 */
package com.dralenor.mytodos.models

/**
 * A pending task; id is the row id in the tasks table (0 until the task is stored).
 */
class MyTask(
    val titleTask: String?,
    val description: String?,
    val taskTime: String?,
    val taskCategoryIcon: Int,
    val taskCategoryName: String?
) {
    var id: Int = 0
}
