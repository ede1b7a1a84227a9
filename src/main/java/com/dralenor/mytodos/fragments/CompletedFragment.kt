/*
 * Reads the completed tasks from TaskDatabase each time the view is created and lists them with
 * the platform's one-line item layout.
 */
package com.dralenor.mytodos.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.dralenor.mytodos.R
import com.dralenor.mytodos.models.TaskDatabase

/**
 * Page 1 of MainActivity: the list of completed tasks.
 */
class CompletedFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The layout's root must be a ListView or the cast fails; each entry is a title and a time
        // joined by a line break.
        val list = inflater.inflate(R.layout.fragment_completed, container, false) as ListView
        list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
            TaskDatabase(requireContext()).getCompletedTasks())
        return list
    }
}
