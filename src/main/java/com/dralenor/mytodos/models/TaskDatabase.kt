/*
 * Opens tasks.db at version 1 and maps MyTask to the tasks table. Completed tasks go to a separate
 * table as plain title and time texts.
 */
package com.dralenor.mytodos.models

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The app's SQLite database: the pending tasks and the tasks completed from a reminder.
 */
class TaskDatabase(context: Context) : SQLiteOpenHelper(context, "tasks.db", null, 1) {

    /**
     * Runs only when the file is first created, so table changes reach existing installs only
     * through onUpgrade, which here does nothing.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, description TEXT, " +
                "time TEXT, category_icon INTEGER, category_name TEXT)")
        db.execSQL("CREATE TABLE completed_tasks (id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, time TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun getAllTasks(): List<MyTask> {
        val tasks = ArrayList<MyTask>()
        readableDatabase.query("tasks", null, null, null, null, null, "id").use { cursor ->
            while (cursor.moveToNext()) {
                // With no column list, the cursor follows the CREATE TABLE order: 0 id, 1 title, 2
                // description, 3 time, 4 category_icon, 5 category_name.
                val task = MyTask(cursor.getString(1), cursor.getString(2), cursor.getString(3),
                    cursor.getInt(4), cursor.getString(5))
                task.id = cursor.getInt(0)
                tasks.add(task)
            }
        }
        return tasks
    }

    fun insert(task: MyTask) {
        // values() leaves out id, so SQLite assigns a new one; the returned row id is not stored
        // back into task.
        writableDatabase.insert("tasks", null, values(task))
    }

    fun update(task: MyTask) {
        // Matches on id, so a task still at 0 changes no row, since AUTOINCREMENT ids start at 1.
        writableDatabase.update("tasks", values(task), "id = ?", arrayOf(task.id.toString()))
    }

    fun delete(task: MyTask) {
        writableDatabase.delete("tasks", "id = ?", arrayOf(task.id.toString()))
    }

    private fun values(task: MyTask) = ContentValues().apply {
        put("title", task.titleTask)
        put("description", task.description)
        put("time", task.taskTime)
        put("category_icon", task.taskCategoryIcon)
        put("category_name", task.taskCategoryName)
    }

    fun insertCompleted(title: String?, time: String?) {
        writableDatabase.insert("completed_tasks", null, ContentValues().apply {
            put("title", title)
            put("time", time)
        })
    }

    /** The completed tasks, oldest first, each as its title and time. */
    fun getCompletedTasks(): List<String> {
        val tasks = ArrayList<String>()
        // Ordered by id, so in the order the tasks were completed.
        readableDatabase.query("completed_tasks", arrayOf("title", "time"), null, null, null, null, "id").use { cursor ->
            while (cursor.moveToNext()) tasks.add(cursor.getString(0) + "\n" + cursor.getString(1))
        }
        return tasks
    }
}
