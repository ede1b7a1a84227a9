/*
 * Loads the tasks once at construction. After each insert, update or delete it writes to
 * TaskDatabase on the caller's thread and re-reads the whole table into the LiveData.
 */
package com.dralenor.mytodos.models

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

/**
 * The pending tasks, kept in the app's SQLite database; every change publishes the whole list again.
 */
class TaskViewModel(application: Application) : AndroidViewModel(application) {
    private val database = TaskDatabase(application)
    private val allTasks = MutableLiveData(database.getAllTasks())

    fun getAllTasks(): LiveData<List<MyTask>> = allTasks

    fun insert(task: MyTask) {
        database.insert(task)
        // Setting value must happen on the main thread.
        allTasks.value = database.getAllTasks()
    }

    fun update(task: MyTask) {
        database.update(task)
        allTasks.value = database.getAllTasks()
    }

    fun delete(task: MyTask) {
        database.delete(task)
        allTasks.value = database.getAllTasks()
    }
}
