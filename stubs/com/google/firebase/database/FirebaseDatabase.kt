// Stand-in for the Firebase Realtime Database (a server, not reachable here): a small working
// replacement that keeps one JSON-like tree in memory per database URL and calls the value
// listeners of its queries on the main thread, at once and after each change.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Modifier

class FirebaseDatabase private constructor() {
    internal val root = HashMap<String, Any?>()
    private val listeners = ArrayList<Pair<Query, ValueEventListener>>()
    private val handler = Handler(Looper.getMainLooper())

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, path.split('/').filter { it.isNotEmpty() })

    internal fun listen(query: Query, listener: ValueEventListener) {
        listeners.add(query to listener)
        notify(query, listener)
    }

    internal fun unlisten(listener: ValueEventListener) {
        listeners.removeAll { it.second === listener }
    }

    /**
     * Every listener is called after any write, even one elsewhere in the tree, while Firebase
     * calls only those whose data changed.
     */
    internal fun changed() {
        for ((query, listener) in listeners.toList()) notify(query, listener)
    }

    private fun notify(query: Query, listener: ValueEventListener) {
        handler.post { listener.onDataChange(query.snapshot()) }
    }

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = instances.getOrPut(url) { FirebaseDatabase() }
    }
}

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>,
    private val orderKey: String? = null,
    private val equalValue: Any? = null,
    private val filtered: Boolean = false
) {
    fun orderByChild(key: String): Query = Query(database, path, key, equalValue, filtered)

    fun equalTo(value: String?): Query = Query(database, path, orderKey, value, true)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(this, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) = database.unlisten(listener)

    internal fun snapshot(): DataSnapshot {
        val node = DataSnapshot(path.lastOrNull(), valueAt(path))
        // Children keep HashMap order, and orderByChild alone neither sorts nor filters, while
        // Firebase orders children by key or by the chosen child.
        if (!filtered) return node
        val matching = LinkedHashMap<String, Any?>()
        for (child in node.children) {
            if (child.child(orderKey ?: "").value == equalValue) matching[child.key!!] = child.value
        }
        return DataSnapshot(node.key, if (matching.isEmpty()) null else matching)
    }

    private fun valueAt(path: List<String>): Any? {
        var node: Any? = database.root
        for (name in path) node = (node as? Map<*, *>)?.get(name)
        return node
    }
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) : Query(database, path) {
    fun child(pathString: String): DatabaseReference =
        DatabaseReference(database, path + pathString.split('/').filter { it.isNotEmpty() })

    /** Stores strings, numbers, booleans, maps and, through their getters, other objects. */
    fun setValue(value: Any?): Task<Void> {
        var node = database.root
        for (name in path.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            node = node[name] as? HashMap<String, Any?> ?: HashMap<String, Any?>().also { node[name] = it }
        }
        val converted = convert(value)
        if (converted == null) node.remove(path.last()) else node[path.last()] = converted
        database.changed()
        return Tasks.forResult(null)
    }

    /**
     * Only get getters are read; is getters and public fields, which Firebase also maps, are left
     * out, and an empty map is stored where Firebase would store nothing.
     */
    private fun convert(value: Any?): Any? = when (value) {
        null, is String, is Number, is Boolean -> value
        is Map<*, *> -> value.entries.associateTo(HashMap()) { it.key.toString() to convert(it.value) }
        else -> value.javaClass.methods
            .filter { it.parameterCount == 0 && !Modifier.isStatic(it.modifiers) && it.name != "getClass" &&
                    it.name.length > 3 && it.name.startsWith("get") }
            .associateTo(HashMap()) { it.name.substring(3).replaceFirstChar(Char::lowercaseChar) to convert(it.invoke(value)) }
    }
}

class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key.toString(), it.value) } ?: emptyList()

    fun child(path: String): DataSnapshot {
        var node: Any? = value
        for (name in path.split('/').filter { it.isNotEmpty() }) node = (node as? Map<*, *>)?.get(name)
        return DataSnapshot(path.substringAfterLast('/'), node)
    }
}

class DatabaseError(val message: String)

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}
