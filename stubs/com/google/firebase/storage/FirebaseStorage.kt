// Stand-in for Firebase Storage (a server, not reachable here): a small working replacement that
// copies each uploaded file into the app's own files folder, one folder per bucket, and hands back
// its file:// address as the download URL.
package com.google.firebase.storage

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException

class FirebaseStorage private constructor(private val bucket: String) {
    fun getReference(path: String): StorageReference = StorageReference(this, path)

    internal fun fileFor(path: String): File = File(File(application().filesDir, "storage"), Uri.encode(bucket) + "/" + path)

    companion object {
        private val instances = HashMap<String, FirebaseStorage>()

        @JvmStatic
        fun getInstance(url: String): FirebaseStorage = instances.getOrPut(url) { FirebaseStorage(url) }
    }
}

/** The running application, which the real SDK finds through its own start-up. */
internal fun application(): Context =
    Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

class StorageReference internal constructor(private val storage: FirebaseStorage, private val path: String) {
    fun child(name: String): StorageReference = StorageReference(storage, "$path/$name")

    /** Completed at once: the file's address, once it is stored. */
    val downloadUrl: Task<Uri>
        get() {
            val file = storage.fileFor(path)
            return if (file.exists()) Tasks.forResult(Uri.fromFile(file)) else Tasks.forException(IOException("Object does not exist"))
        }

    /**
     * The copy runs on the calling thread and the returned task is already complete, so
     * isInProgress is false from the start, while Firebase uploads in the background.
     */
    fun putFile(uri: Uri): UploadTask {
        val task: Task<UploadTask.TaskSnapshot> = try {
            val file = storage.fileFor(path)
            file.parentFile!!.mkdirs()
            val input = application().contentResolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
            input.use { source -> file.outputStream().use { source.copyTo(it) } }
            Tasks.forResult(UploadTask.TaskSnapshot(this))
        } catch (e: IOException) {
            Tasks.forException(e)
        }
        return UploadTask(task)
    }
}

open class StorageTask<T> internal constructor(private val task: Task<T>) {
    val isInProgress: Boolean
        get() = !task.isComplete

    fun addOnSuccessListener(listener: OnSuccessListener<in T>): StorageTask<T> {
        task.addOnSuccessListener(listener)
        return this
    }

    fun addOnFailureListener(listener: OnFailureListener): StorageTask<T> {
        task.addOnFailureListener(listener)
        return this
    }
}

class UploadTask internal constructor(task: Task<TaskSnapshot>) : StorageTask<UploadTask.TaskSnapshot>(task) {
    class TaskSnapshot internal constructor(val storage: StorageReference)
}
