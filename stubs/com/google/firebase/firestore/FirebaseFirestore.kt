/*
 * Local replacement for the Cloud Firestore client library (com.google.firebase:firebase-firestore),
 * which Maven Central does not serve; it is not the real client and talks to no server. It is a
 * small in-process document store: each FirebaseApp and database id gets its own documents, kept in
 * memory for the life of the process. Writes apply at once and return completed Tasks, and every
 * snapshot listener gets the current state and then each change. Only the members the app calls
 * exist.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseException
import com.google.firebase.Timestamp
import java.util.TreeMap

class FirebaseFirestore private constructor(private val app: FirebaseApp) {

    // Document path ("users/u1/requests/r1") to its fields, ordered by path as Firestore orders keys.
    // It is also the lock for every read, write and listener change.
    private val documents = TreeMap<String, Map<String, Any?>>()
    private val listeners = mutableListOf<() -> Unit>()

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, checkedPath(collectionPath, document = false))

    fun batch(): WriteBatch = WriteBatch(this)

    internal fun read(path: String): Map<String, Any?>? = synchronized(documents) { documents[path] }

    /** The documents directly under a collection; those of its subcollections are left out. */
    internal fun children(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(documents) {
        documents.subMap("$collectionPath/", "$collectionPath/\uffff").entries
            .filter { it.key.indexOf('/', collectionPath.length + 1) < 0 }
            .map { it.key to it.value }
    }

    internal sealed class Write(val path: String) {
        class Set(path: String, val data: Map<String, Any?>, val merge: Boolean) : Write(path)
        class Update(path: String, val data: Map<String, Any?>) : Write(path)
        class Delete(path: String) : Write(path)
    }

    /**
     * Applies the writes together or not at all: an update of a missing document fails the whole
     * call, as on the server. Listeners are told once, after every write has been applied.
     */
    internal fun commit(writes: List<Write>): Task<Void> = synchronized(documents) {
        val now = Timestamp.now()
        val staged = LinkedHashMap<String, Map<String, Any?>?>()
        fun current(path: String) = if (staged.containsKey(path)) staged[path] else documents[path]
        for (write in writes) {
            staged[write.path] = when (write) {
                is Write.Delete -> null
                is Write.Set -> applied(if (write.merge) current(write.path).orEmpty() else emptyMap(), write.data, now)
                is Write.Update -> applied(
                    current(write.path)
                        ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: ${write.path}")),
                    write.data,
                    now,
                )
            }
        }
        staged.forEach { (path, data) -> if (data == null) documents.remove(path) else documents[path] = data }
        listeners.toList().forEach { it() }
        Tasks.forResult(null)
    }

    private fun applied(base: Map<String, Any?>, data: Map<String, Any?>, now: Timestamp): Map<String, Any?> {
        val result = LinkedHashMap(base)
        for ((field, value) in data) {
            result[field] = if (value is FieldValue) value.resolve(base[field], now) else normalized(value)
        }
        return result
    }

    /**
     * Registers a listener that gets the current snapshot now and a new one after each write that
     * changes it. Returns the call that removes it.
     */
    internal fun <S> listen(snapshot: () -> S, onSnapshot: (S) -> Unit): () -> Unit {
        var last: Any? = Unit
        val listener = {
            val now = snapshot()
            if (now != last) {
                last = now
                onSnapshot(now)
            }
        }
        synchronized(documents) {
            listeners += listener
            listener()
        }
        return { synchronized(documents) { listeners.remove(listener) } }
    }

    companion object {
        private const val DEFAULT_DATABASE = "(default)"
        private val instances = HashMap<String, FirebaseFirestore>()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instanceFor(FirebaseApp.getInstance(), DEFAULT_DATABASE)

        @JvmStatic
        fun getInstance(app: FirebaseApp): FirebaseFirestore = instanceFor(app, DEFAULT_DATABASE)

        @JvmStatic
        fun getInstance(database: String): FirebaseFirestore = instanceFor(FirebaseApp.getInstance(), database)

        // A FirebaseApp created anew under the same name (after a reset) gets a new, empty store.
        private fun instanceFor(app: FirebaseApp, database: String): FirebaseFirestore = synchronized(instances) {
            val key = "${app.name}/$database"
            instances[key]?.takeIf { it.app === app } ?: FirebaseFirestore(app).also { instances[key] = it }
        }

        /** Collection paths have an odd number of segments, document paths an even one. */
        internal fun checkedPath(path: String, document: Boolean): String {
            val segments = path.trim('/').split('/')
            require(segments.none { it.isEmpty() }) { "Invalid path ($path). Paths must not contain // in them." }
            require((segments.size % 2 == 0) == document) {
                "Invalid ${if (document) "document" else "collection"} reference. " +
                    "${if (document) "Document" else "Collection"} references must have an " +
                    "${if (document) "even" else "odd"} number of segments, but $path has ${segments.size}"
            }
            return segments.joinToString("/")
        }

        /** Stores values the way Firestore does: whole numbers as Long, decimals as Double. */
        internal fun normalized(value: Any?): Any? = when (value) {
            null, is String, is Boolean, is Long, is Double, is Timestamp -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is java.util.Date -> Timestamp(value)
            is Enum<*> -> value.name
            is List<*> -> value.map { normalized(it) }
            is Map<*, *> -> value.entries.associate { it.key.toString() to normalized(it.value) }
            else -> throw IllegalArgumentException("Invalid data. Unsupported type: ${value.javaClass.name}")
        }
    }
}

/** Why a write or read failed; the message starts with the status code, as the real client's does. */
class FirebaseFirestoreException internal constructor(detailMessage: String) : FirebaseException(detailMessage)

/** Writes gathered to be applied together by commit. */
class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<FirebaseFirestore.Write>()

    fun update(documentRef: DocumentReference, data: Map<String, Any?>): WriteBatch = apply {
        writes += FirebaseFirestore.Write.Update(documentRef.path, data)
    }

    fun commit(): Task<Void> = firestore.commit(writes.toList())
}
