/*
 * Shows the signed-in user's greeting and the current date, plus a filterable list of tasks that
 * can be created, edited and deleted by swiping left. onCreateView sets up Firebase, requires a
 * signed-in user and fills the view fields, then contentViews wires the listeners, and
 * retrieveinfos shows the greeting cached in preferences until the live Firebase listener replaces
 * it. Tasks come from TaskViewModel's getAllTasks data into TaskAdapter, and edits made in
 * CreateTaskActivity come back through onActivityResult as intent extras that go to the view
 * model's insert or update. The Firebase query and its listener are kept in fields so
 * onDestroyView can detach them, while the premium flag and ad counters are shared through
 * PremiumActivity and AdController.
 */
package com.dralenor.mytodos.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Canvas
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import butterknife.ButterKnife
import com.factor.bouncy.BouncyRecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.dralenor.mytodos.R
import com.dralenor.mytodos.activities.CreateTaskActivity
import com.dralenor.mytodos.activities.PremiumActivity
import com.dralenor.mytodos.adapters.TaskAdapter
import com.dralenor.mytodos.helper.AdController
import com.dralenor.mytodos.models.MyTask
import com.dralenor.mytodos.models.TaskViewModel
import com.dralenor.mytodos.utils.Utils
import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator
import java.text.DateFormat
import java.util.Calendar

class HomeFragment : Fragment() {
    private lateinit var firebaseDatabase: FirebaseDatabase
    /**
     * View fields stay null until initViews runs, and every later use unwraps them with !!, so
     * initViews must run before any other setup step.
     */
    private var recyclerView: BouncyRecyclerView? = null
    private var inputText: EditText? = null
    private var clearBtn: FloatingActionButton? = null
    private var taskCounter: TextView? = null
    private var createTaskBtn: FloatingActionButton? = null
    private var taskAdapter: TaskAdapter? = null
    private var welcomeUser: TextView? = null
    private var currentDate: TextView? = null
    private var emptyTasksLinearLay: LinearLayout? = null
    private lateinit var databaseReference: DatabaseReference
    private lateinit var firebaseAuth: FirebaseAuth
    private lateinit var user: FirebaseUser
    private var calendar: Calendar? = null
    private var taskViewModel: TaskViewModel? = null
    /**
     * Set in onAttach and again in onCreateView, and passed to the ad and network helpers that
     * need an Activity.
     */
    private var activity: Activity? = null
    private var endOfTasks: TextView? = null
    private var nativeAd_FL: FrameLayout? = null
    /**
     * Kept together with userListener so the same listener object can be removed from the same
     * query in onDestroyView.
     */
    private var userQuery: Query? = null
    private var userListener: ValueEventListener? = null

    @SuppressLint("ShowToast")
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val root = inflater.inflate(R.layout.fragment_home, container, false)
        ButterKnife.bind(this, root)
        activity = getActivity()
        //initializing firebase stuff
        firebaseDatabase =
            FirebaseDatabase.getInstance("https://todo-app-database.example/")
        databaseReference = firebaseDatabase.getReference("Users")
        firebaseAuth = FirebaseAuth.getInstance()
        // Throws NullPointerException when nobody is signed in, so the fragment must only be shown
        // after authentication.
        user = firebaseAuth.currentUser!!
        calendar = Calendar.getInstance() //Calendar to get current date
        // Order matters: initViews fills the fields, contentViews uses them and registers the
        // listeners, and retrieveinfos then writes the cached greeting over whatever the views
        // held.
        initViews(root)
        contentViews()
        retrieveinfos()
        return root
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // onAttach runs before onCreateView, so activity is already set when the views are built;
        // the cast throws if the host context is not an Activity.
        activity = context as Activity
    }

    private fun initViews(root: View) {
        inputText = root.findViewById(R.id.inputText)
        clearBtn = root.findViewById(R.id.clearBtn)
        taskCounter = root.findViewById(R.id.taskCounter)
        recyclerView = root.findViewById(R.id.recyclerView)
        createTaskBtn = root.findViewById(R.id.createTaskBtn)
        welcomeUser = root.findViewById(R.id.welcomeUser)
        currentDate = root.findViewById(R.id.currentDate)
        emptyTasksLinearLay = root.findViewById(R.id.emptyTasksLinearLay)
        endOfTasks = root.findViewById(R.id.endOfTasks)
        nativeAd_FL = root.findViewById(R.id.nativeAd_FL)
    }

    private fun contentViews() {
        // Reads the app-wide "MyPref" file, defaulting to false when the key was never saved, and
        // stores the result on PremiumActivity, where onActivityResult checks it again before
        // counting ads.
        PremiumActivity.purchaseValueFromPref = preferenceObject!!.getBoolean("purchase", false)
        if (PremiumActivity.purchaseValueFromPref == true) {
            nativeAd_FL!!.visibility = View.GONE
        } else {
            // Only non-premium users see the native ad container and trigger an ad load into it.
            nativeAd_FL!!.visibility = View.VISIBLE
            //ADS
            AdController.loadNativeAd(activity, nativeAd_FL)
        }
        // Matches every node under "Users" whose "email" child equals the signed-in email. The
        // listener stays registered until the view is destroyed and runs again on each change. With
        // several matches the last one's username wins; with none, the cached text stays.
        userQuery = databaseReference
            .orderByChild("email")
            .equalTo(user.email)
        // addValueEventListener returns the listener it was given, so userListener refers to the
        // object that is later removed.
        userListener = userQuery!!.addValueEventListener(object : ValueEventListener {
                @SuppressLint("SetTextI18n")
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    for (snapshot in dataSnapshot.children) {
                        try {
                            // When this check fails, the snapshot is ignored and the greeting and
                            // date from preferences stay on screen.
                            if (Utils.hasActiveNetworkConnection(activity!!)) {
                                //greets the user with the stored username
                                val username = "Hello, " + snapshot.child("username").value
                                val format = DateFormat.getDateInstance(DateFormat.LONG)
                                val date = format.format(calendar!!.time)
                                // Formatting with "%s" leaves the text unchanged, so the greeting
                                // is shown as built.
                                welcomeUser!!.text = String.format("%s", username)
                                currentDate!!.text = date
                                welcomeUser!!.visibility = View.VISIBLE
                                currentDate!!.visibility = View.VISIBLE
                                //save username and date to preferences
                                try {
                                    // getPreferences uses a file private to the host activity, not
                                    // "MyPref". The stored username already includes the "Hello, "
                                    // prefix, so retrieveinfos can display it without changes.
                                    val prefs = requireActivity().getPreferences(Context.MODE_PRIVATE)
                                    val editor = prefs.edit()
                                    editor.putString("username", username)
                                    editor.putString("date", date)
                                    editor.apply()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }

                // Errors are ignored, so a cancelled query leaves the cached greeting in place.
                override fun onCancelled(databaseError: DatabaseError) {}
            })
        inputText!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // taskAdapter is only assigned a few lines below, but typing can only happen once
                // the view is shown, so the adapter exists by the time this runs.
                taskAdapter!!.filter.filter(s)
            }

            override fun afterTextChanged(s: Editable) {}
        })
        val layoutManager: RecyclerView.LayoutManager = LinearLayoutManager(getActivity())
        recyclerView!!.layoutManager = layoutManager
        recyclerView!!.setHasFixedSize(true)
        taskAdapter = TaskAdapter()
        recyclerView!!.adapter = taskAdapter
        //set clear button action
        clearBtn!!.setOnClickListener {
            // Setting empty text fires onTextChanged, which runs the adapter filter with an empty
            // string.
            if (inputText!!.length() > 0) {
                inputText!!.setText("")
            }
        }
        //Navigate to CreateTaskActivity when create button pressed
        createTaskBtn!!.setOnClickListener {
            val intent = Intent(getActivity(), CreateTaskActivity::class.java)
            // The request code tells onActivityResult whether the result is a new task or an edit.
            startActivityForResult(intent, ADD_NOTE_REQUEST)
        }
        //Instantiate TaskViewModel
        taskViewModel = ViewModelProviders.of(this).get(
            TaskViewModel::class.java
        )
        // Observing with viewLifecycleOwner removes the observer when the view is destroyed, so
        // later emissions do not touch released views. For example, three tasks give "You have 3
        // tasks pending".
        taskViewModel!!.getAllTasks().observe(viewLifecycleOwner, Observer { tasks: List<MyTask> ->
            if (tasks.isNullOrEmpty()) {
                emptyTasksLinearLay!!.visibility = View.VISIBLE
                endOfTasks!!.visibility = View.INVISIBLE
            } else {
                // endOfTasks is left as it is here; the create and undo paths set it to visible.
                emptyTasksLinearLay!!.visibility = View.GONE
            }
            val numberOfTasks = "You have " + tasks.size + " tasks pending"
            taskCounter!!.text = numberOfTasks
            // The whole list is replaced and redrawn on each emission rather than diffed.
            taskAdapter!!.setTasks(tasks)
            taskAdapter!!.notifyDataSetChanged()
        })
        //Swipe to the left to delete task
        //Swipe to the left + snackbar undo action = undelete task
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
            0,
            ItemTouchHelper.LEFT
        ) {
            // Drag flags are 0 in the callback, so no drag starts and returning false is never
            // used to reorder.
            override fun onMove(
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                target: RecyclerView.ViewHolder
            ): Boolean {
                return false
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
                // The callback enables only LEFT as a swipe direction, so every swipe takes this
                // branch.
                if (direction == ItemTouchHelper.LEFT) {
                    // The position and task are captured before deletion so the Undo action can
                    // reinsert the same object and refresh that row.
                    val position: Int = viewHolder.adapterPosition
                    val task: MyTask = taskAdapter!!.getTaskAt(position)
                    // The deleted task leaves the list through the observed data, not through a
                    // direct adapter removal.
                    taskViewModel!!.delete(task)
                    Snackbar.make(recyclerView!!, "Task deleted", Snackbar.LENGTH_LONG)
                        .setActionTextColor(resources.getColor(R.color.white))
                        .setAction("Undo") {
                            // Reinserting the captured MyTask keeps its fields, including the id
                            // it had before deletion.
                            taskViewModel!!.insert(task)
                            taskAdapter!!.notifyDataSetChanged()
                            endOfTasks!!.visibility = View.VISIBLE
                            taskAdapter!!.notifyItemChanged(position)
                        }.show()
                }
            }

            override fun onChildDraw(
                c: Canvas,
                recyclerView: RecyclerView,
                viewHolder: RecyclerView.ViewHolder,
                dX: Float,
                dY: Float,
                actionState: Int,
                isActive: Boolean
            ) {
                // Paints a red background, a white delete icon and a "Delete" label in the space
                // uncovered while the row slides left.
                RecyclerViewSwipeDecorator.Builder(
                    c,
                    recyclerView,
                    viewHolder,
                    dX,
                    dY,
                    actionState,
                    isActive
                )
                    .addBackgroundColor(
                        ContextCompat.getColor(
                            requireActivity(),
                            R.color.red
                        )
                    )
                    .addActionIcon(R.drawable.ic_delete)
                    .setSwipeLeftActionIconTint(ContextCompat.getColor(requireActivity(), R.color.white))
                    .addSwipeLeftLabel("Delete")
                    .setSwipeLeftLabelColor(ContextCompat.getColor(requireActivity(), R.color.white))
                    .create()
                    .decorate()
                // The default implementation moves the item view by dX; the decoration drawn above
                // shows through the gap it leaves.
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isActive)
            }
        }).attachToRecyclerView(recyclerView)
        //Click a task to update it's information
        taskAdapter!!.setOnItemClickListener { task: MyTask ->
            val intent = Intent(getActivity(), CreateTaskActivity::class.java)
            // The id marks this launch as an edit; onActivityResult reads it back with -1 as the
            // missing-value default.
            intent.putExtra(CreateTaskActivity.EXTRA_ID, task.id)
            intent.putExtra(CreateTaskActivity.EXTRA_TITLE, task.titleTask)
            intent.putExtra(CreateTaskActivity.EXTRA_DESC, task.description)
            intent.putExtra(CreateTaskActivity.EXTRA_TIME, task.taskTime)
            intent.putExtra(CreateTaskActivity.EXTRA_CATEGORY_ICON, task.taskCategoryIcon)
            intent.putExtra(CreateTaskActivity.EXTRA_CATEGORY_NAME, task.taskCategoryName)
            startActivityForResult(intent, EDIT_NOTE_REQUEST)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the Firebase listener so later data changes no longer write into the views of
        // this destroyed layout. userQuery is set in contentViews, which runs during onCreateView.
        userQuery!!.removeEventListener(userListener!!)
    }

    private fun retrieveinfos() {
        // These stay null if reading preferences throws, and the TextViews then show empty text.
        var username: String? = null
        var date: String? = null
        try {
            val prefs = requireActivity().getPreferences(Context.MODE_PRIVATE)
            // On first launch nothing is saved yet, so the greeting and date start blank until the
            // Firebase listener fills them.
            username = prefs.getString("username", "")
            date = prefs.getString("date", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        welcomeUser!!.text = username
        welcomeUser!!.visibility = View.VISIBLE
        currentDate!!.text = date
        currentDate!!.visibility = View.VISIBLE
    }

    //Editing the task and setting up the view after the task has been created
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // The new-task branch builds a MyTask without setting an id, leaving that to the view
        // model and its storage.
        if (requestCode == ADD_NOTE_REQUEST && resultCode == Activity.RESULT_OK) {
            val title = intent!!.getStringExtra(CreateTaskActivity.EXTRA_TITLE)
            val description = intent.getStringExtra(CreateTaskActivity.EXTRA_DESC)
            val taskTime = intent.getStringExtra(CreateTaskActivity.EXTRA_TIME)
            // A missing category icon becomes 0.
            val categoryIcon = intent.getIntExtra(CreateTaskActivity.EXTRA_CATEGORY_ICON, 0)
            val categoryName = intent.getStringExtra(CreateTaskActivity.EXTRA_CATEGORY_NAME)
            val task = MyTask(title, description, taskTime, categoryIcon, categoryName)
            taskViewModel!!.insert(task)
            // Only non-premium users advance the counter. For example, if adDisplayCounter were 3,
            // the third task created would make the count 3 and show an interstitial.
            if (PremiumActivity.purchaseValueFromPref == false) {
                AdController.adCounter++ //adCounter from 0 incrementing by +1 after every task
                if (AdController.adCounter == AdController.adDisplayCounter) { //checking if counter matches ad displaying counter
                    AdController.showInterAd(activity, null, 0)
                }
            }
            Utils.customToast(
                requireActivity(),
                "Task Created",
                resources.getColor(
                    R.color.tint_color
                ), R.drawable.ic_add
            )
            endOfTasks!!.visibility = View.VISIBLE
        } else if (requestCode == EDIT_NOTE_REQUEST && resultCode == Activity.RESULT_OK) {
            // Without an id extra, the update is refused with a toast and nothing is written.
            val id = intent!!.getIntExtra(CreateTaskActivity.EXTRA_ID, -1)
            if (id == -1) {
                Utils.customToast(
                    requireActivity(),
                    "Task can't be updated",
                    resources.getColor(R.color.tint_color),
                    R.drawable.ic_add
                )
                return
            }
            val title = intent.getStringExtra(CreateTaskActivity.EXTRA_TITLE)
            val description = intent.getStringExtra(CreateTaskActivity.EXTRA_DESC)
            val taskTime = intent.getStringExtra(CreateTaskActivity.EXTRA_TIME)
            val categoryIcon = intent.getIntExtra(CreateTaskActivity.EXTRA_CATEGORY_ICON, 0)
            val categoryName = intent.getStringExtra(CreateTaskActivity.EXTRA_CATEGORY_NAME)
            val task = MyTask(title, description, taskTime, categoryIcon, categoryName)
            // Copying the original id onto the rebuilt task lets update target the existing record
            // instead of creating a new one.
            task.id = id
            taskViewModel!!.update(task)
            Utils.customToast(
                requireActivity(),
                "Task Updated",
                resources.getColor(R.color.tint_color),
                R.drawable.ic_add
            )
        }
    }

    /**
     * The getter fetches the preferences object again on each access, and requireActivity throws
     * if the fragment is not attached at that moment.
     */
    private val preferenceObject: SharedPreferences?
        get() = requireActivity().applicationContext.getSharedPreferences(
            "MyPref",
            Context.MODE_PRIVATE
        )

    companion object {
        // The two request codes must stay distinct, because onActivityResult picks the insert or
        // update path by comparing against them.
        val ADD_NOTE_REQUEST = 1
        val EDIT_NOTE_REQUEST = 2
    }
}
