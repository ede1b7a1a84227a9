/*
 * Shows the signed-in user's profile. The name, email and avatar come from the "Users" database
 * node, matched by email. The last avatar URL is cached in the activity's preferences, so it
 * appears before the live query answers. Tapping the avatar opens the system image picker and
 * previews the chosen image. The image is uploaded to Storage only when the save button is
 * pressed, and its download URL is then written under the user's uid. onCreateView must set the
 * Firebase references before contentViews runs, and the listener registered there is removed in
 * onDestroyView.
 */
package com.dralenor.mytodos.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import butterknife.ButterKnife

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.StorageTask
import com.dralenor.mytodos.R
import com.dralenor.mytodos.activities.PremiumActivity
import com.dralenor.mytodos.activities.SplashActivity
import com.dralenor.mytodos.helper.AdController
import com.dralenor.mytodos.utils.Utils
import com.rishabhharit.roundedimageview.RoundedImageView
import com.squareup.picasso.Picasso

class UserFragment : Fragment() {
    private var signOutBtn: Button? = null

    private var userMail: TextView? = null

    private var userName: TextView? = null

    private var avatar: RoundedImageView? = null

    private var saveUpload: Button? = null

    private var nativeAd_FL: FrameLayout? = null
    /**
     * Set from the context in onAttach and again from getActivity() in onCreateView; used as the
     * context for ads and toasts.
     */
    private var activity: Activity? = null
    /**
     * URI returned by the picker in onActivityResult; while it is null, uploadImage only shows "no
     * file selected".
     */
    private var imgUrl: Uri? = null
    /**
     * Most recent upload task; the save button checks isInProgress on it so a second upload cannot
     * start while one runs.
     */
    private var mUpload: StorageTask<*>? = null
    private var mStorageRef: StorageReference? = null
    private var databaseReference: DatabaseReference? = null
    private var user: FirebaseUser? = null
    /**
     * The query and listener are kept together so onDestroyView can detach exactly the listener
     * added in contentViews.
     */
    private var userQuery: Query? = null
    private var userListener: ValueEventListener? = null
    /**
     * Request code that onActivityResult matches against the chooser started by showFileChooser.
     */
    private var CHOOSE_IMAGE = 1
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view: View = inflater.inflate(R.layout.fragment_user, container, false)
        ButterKnife.bind(this, view)
        activity = getActivity()

        // Firebase Authentication
        val auth: FirebaseAuth = FirebaseAuth.getInstance()
        // Null when nobody is signed in; contentViews dereferences it with !! to build the query,
        // so the screen assumes a signed-in user.
        user = auth.currentUser

        //Firebase Database
        val firebaseDatabase: FirebaseDatabase = FirebaseDatabase.getInstance("https://todo-app-database.example/")
        databaseReference = firebaseDatabase.getReference("Users")

        //Firebase Storage
        mStorageRef = FirebaseStorage.getInstance("gs://sample-project.example/").getReference("uploads")
        initViews(view)
        // Runs before contentViews so the cached avatar is shown before the database listener
        // delivers fresh data.
        retrieveinfos()
        contentViews()
        return view
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity = context as Activity
    }

    private fun initViews(view: View) {
        userName = view.findViewById(R.id.userName)
        userMail = view.findViewById(R.id.userMail)
        signOutBtn = view.findViewById(R.id.signOutBtn)
        saveUpload = view.findViewById(R.id.saveUpload)
        nativeAd_FL = view.findViewById(R.id.nativeAd_FL)
        avatar = view.findViewById(R.id.avatar)
    }

    private fun contentViews() {
        // Read from the application-wide "MyPref" store, which is separate from the activity
        // preferences used to cache the profile.
        PremiumActivity.purchaseValueFromPref = preferenceObject.getBoolean("purchase",false)
        if (PremiumActivity.purchaseValueFromPref == true){
            nativeAd_FL!!.visibility = View.GONE
        }else{
            nativeAd_FL!!.visibility = View.VISIBLE
            AdController.loadNativeAd(activity,nativeAd_FL)
        }

        signOutBtn!!.setOnClickListener{
            val auth = FirebaseAuth.getInstance()
            auth.signOut()
            val intent = Intent(activity, SplashActivity::class.java)
            // NEW_TASK combined with CLEAR_TASK removes every activity in the task, so pressing
            // back on the splash screen cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(intent)
        }

        saveUpload!!.setOnClickListener {
            // Only an upload that is still running blocks the button; with no task or a finished
            // task, it uploads and hides itself.
            if (mUpload != null) {
                if (mUpload!!.isInProgress){
                    Utils.customToast(requireActivity(),"Upload is in progress",resources.getColor(R.color.tint_color),R.drawable.ic_add)
                }else{
                    uploadImage()
                    saveUpload!!.visibility = View.GONE
                }
            }else{
                uploadImage()
                saveUpload!!.visibility = View.GONE
            }
        }

        avatar!!.setOnClickListener {
            showFileChooser()
            // The button appears as soon as the chooser opens. If the picker is cancelled, imgUrl
            // keeps its earlier value, so save either uploads the earlier pick or reports that no
            // file was selected.
            saveUpload!!.visibility = View.VISIBLE
        }

        //display user infos, until the view is destroyed
        userQuery = databaseReference!!.orderByChild("email").equalTo(user!!.email)
        userListener = userQuery!!.addValueEventListener(object : ValueEventListener{
            override fun onDataChange(snapshot: DataSnapshot) {
                for (dataSnapshot in snapshot.children){
                    // Concatenating with "" turns a missing child into the text "null" rather than
                    // a Kotlin null.
                    val username = "" + dataSnapshot.child("username").value
                    val email = "Email: " + dataSnapshot.child("email").value
                    val image = "" + dataSnapshot.child("image").value


                    userName!!.text = username
                    userMail!!.text = String.format("%s", email)
                    try {
                        Picasso.get().load(image).fit().into(avatar)
                    }catch (e: Exception){
                        e.printStackTrace()
                    }
                    try {
                        // Caches the values in this activity's private preferences; retrieveinfos
                        // reads "image" back on the next creation.
                        val editor = requireActivity().getPreferences(Context.MODE_PRIVATE).edit()
                        //put your value
                        editor.putString("Username", username)
                        editor.putString("email", email)
                        editor.putString("image", image)
                        //commits your edits
                        editor.apply()
                    }catch (e: Exception){
                        e.printStackTrace()
                    }

                }
            }

            override fun onCancelled(error: DatabaseError) {

            }
        })


    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the listener so later database changes do not write into views of a destroyed
        // hierarchy.
        userQuery!!.removeEventListener(userListener!!)
    }

    private fun retrieveinfos() {
        var avt:String? = null
        // Errors while reading the cache or loading the image are caught and printed, so a missing
        // cache leaves the avatar as laid out.
        try {
            val preferences = requireActivity().getPreferences(Context.MODE_PRIVATE)
            avt = preferences.getString("image", "")
        }catch (e: Exception){
            e.printStackTrace()
        }

        try {
            Picasso.get().load(avt).fit().into(avatar)
        }catch (e: Exception){
            e.printStackTrace()
        }
    }

    private fun showFileChooser(){
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(intent,CHOOSE_IMAGE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The request code must match and the picker must return RESULT_OK; data and its URI are
        // null-checked before use.
        if (requestCode == CHOOSE_IMAGE
            && resultCode == Activity.RESULT_OK
            && data != null
            && data.data != null)
        {
            imgUrl = data.data
            // Preview only; nothing is uploaded until save is pressed.
            Picasso.get().load(imgUrl).into(avatar)
        }
    }

    private fun getFileExtension(uri: Uri):String?{
        val mime = MimeTypeMap.getSingleton()
        // Asks the content resolver for the MIME type and maps it to an extension, so "image/png"
        // gives "png". The result is null when the type is unknown.
        return mime.getExtensionFromMimeType(requireActivity().contentResolver.getType(uri))
    }

    private fun uploadImage() {
        if (imgUrl != null){
            // Names the file with the current time in milliseconds, then "*", then the extension,
            // giving a name such as "12345*png". An unknown type makes the extension part "null".
            val fileReference = mStorageRef!!.child(System.currentTimeMillis().toString() + "*" + getFileExtension(imgUrl!!))
            mUpload = fileReference.putFile(imgUrl!!)
                .addOnSuccessListener {
                    // A successful putFile only means the bytes are stored; the download URL is
                    // fetched in a second asynchronous step.
                    val uriTask = it.storage.downloadUrl
                    uriTask.addOnCompleteListener {
                        //check if image is received
                        if (uriTask.isSuccessful){
                            val downloadUri = uriTask.result
                            //image uploaded
                            //add/update url in user's databaes
                            //first we need to filter user by current uid then change url image
                            databaseReference!!.child(user!!.uid).child("image").setValue(downloadUri.toString())
                            Picasso.get().load(imgUrl).into(avatar)
                            Utils.customToast(requireActivity(),"Upload successfully",resources.getColor(R.color.tint_color),R.drawable.ic_add)
                            saveUpload!!.visibility = View.GONE
                        }else{
                            Utils.customToast(requireActivity(),"Some error occurred",resources.getColor(R.color.tint_color),R.drawable.ic_add)
                            saveUpload!!.visibility = View.GONE
                        }
                    }


                }
                .addOnFailureListener{
                    //image uploading is not compete
                    Toast.makeText(activity,it.message,Toast.LENGTH_SHORT).show()
                }
        }else{
            Toast.makeText(activity,"no file selected",Toast.LENGTH_SHORT).show()
            return
        }
    }

    private val preferenceObject: SharedPreferences
        /**
         * Mode 0 is MODE_PRIVATE. The getter runs on every access, so it needs the fragment to be
         * attached to an activity.
         */
        private get() = requireActivity().applicationContext.getSharedPreferences("MyPref", 0)
}
