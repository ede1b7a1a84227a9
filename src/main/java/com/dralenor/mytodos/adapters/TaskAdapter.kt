/*
 * Binds MyTask rows for a RecyclerView and narrows them by title. allTasks holds the full list
 * from setTasks and tasks holds the shown one. The filter reads the first and replaces the second,
 * while clicks, positions and counts use the shown list.
 */
package com.dralenor.mytodos.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dralenor.mytodos.R
import com.dralenor.mytodos.models.MyTask

/**
 * Rows of the home page's task list. The filter shows the tasks whose title contains the typed
 * text, ignoring case; an empty text shows them all.
 */
class TaskAdapter : RecyclerView.Adapter<TaskAdapter.TaskHolder>(), Filterable {
    private var allTasks: List<MyTask> = ArrayList()
    private var tasks: List<MyTask> = ArrayList()
    private var listener: ((MyTask) -> Unit)? = null

    class TaskHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val title: TextView = itemView.findViewById(R.id.taskTitle)
        val description: TextView = itemView.findViewById(R.id.taskDescription)
        val time: TextView = itemView.findViewById(R.id.taskTime)
        val category: TextView = itemView.findViewById(R.id.taskCategory)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TaskHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.task_item, parent, false)
        val holder = TaskHolder(itemView)
        itemView.setOnClickListener {
            // The position is read at click time, so after filtering the listener gets the task
            // now shown; NO_POSITION during a pending layout drops the click.
            val position = holder.adapterPosition
            if (position != RecyclerView.NO_POSITION) listener?.invoke(tasks[position])
        }
        return holder
    }

    override fun onBindViewHolder(holder: TaskHolder, position: Int) {
        val task = tasks[position]
        holder.title.text = task.titleTask
        holder.description.text = task.description
        holder.time.text = task.taskTime
        holder.category.text = task.taskCategoryName
    }

    override fun getItemCount(): Int = tasks.size

    /**
     * Sets both lists, so any filter in force is dropped until the filter runs again.
     */
    fun setTasks(tasks: List<MyTask>) {
        allTasks = tasks
        this.tasks = tasks
    }

    /**
     * Indexes the shown list, so a position taken from the view after filtering maps to the right
     * task.
     */
    fun getTaskAt(position: Int): MyTask = tasks[position]

    fun setOnItemClickListener(listener: (MyTask) -> Unit) {
        this.listener = listener
    }

    override fun getFilter(): Filter = object : Filter() {
        // Runs on Filter's worker thread and only reads allTasks. Example: "MIL" keeps "Buy milk",
        // and a null title counts as empty, so it matches only the empty text.
        override fun performFiltering(constraint: CharSequence?): FilterResults {
            val text = constraint?.toString().orEmpty()
            val results = FilterResults()
            results.values = if (text.isEmpty()) allTasks
            else allTasks.filter { it.titleTask.orEmpty().contains(text, ignoreCase = true) }
            return results
        }

        @Suppress("UNCHECKED_CAST")
        override fun publishResults(constraint: CharSequence?, results: FilterResults) {
            // Runs on the main thread; the cast holds because performFiltering always stores a
            // List<MyTask>.
            tasks = results.values as List<MyTask>
            notifyDataSetChanged()
        }
    }
}
