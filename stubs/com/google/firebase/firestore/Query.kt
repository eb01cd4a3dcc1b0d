/*
 * Local replacement for the Cloud Firestore client library (com.google.firebase:firebase-firestore),
 * not the real one: queries, collection and document references over the in-process store of
 * FirebaseFirestore.kt. Reads and writes return completed Tasks.
 */
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

/** The documents of one collection that pass every filter, in document-id order. */
open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
) {
    fun whereEqualTo(field: String, value: Any?): Query {
        val wanted = FirebaseFirestore.normalized(value)
        return where { it.containsKey(field) && sameValue(it[field], wanted) }
    }

    fun whereIn(field: String, values: List<Any?>): Query {
        val wanted = values.map { FirebaseFirestore.normalized(it) }
        return where { data -> data.containsKey(field) && wanted.any { sameValue(data[field], it) } }
    }

    fun whereArrayContains(field: String, value: Any?): Query {
        val wanted = FirebaseFirestore.normalized(value)
        return where { data -> (data[field] as? List<*>)?.any { sameValue(it, wanted) } == true }
    }

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    internal fun snapshot(): QuerySnapshot = QuerySnapshot(
        firestore.children(collectionPath)
            .filter { (_, data) -> filters.all { it(data) } }
            .map { (path, data) -> DocumentSnapshot(firestore, path, data) }
    )

    private fun where(filter: (Map<String, Any?>) -> Boolean) = Query(firestore, collectionPath, filters + filter)

    // Numbers compare by value, so 1 matches 1.0 as on the server.
    private fun sameValue(stored: Any?, wanted: Any?): Boolean =
        if (stored is Number && wanted is Number) stored.toDouble() == wanted.toDouble() else stored == wanted
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, FirebaseFirestore.checkedPath("$collectionPath/$documentPath", document = true))
}

class DocumentReference internal constructor(internal val firestore: FirebaseFirestore, internal val path: String) {
    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, FirebaseFirestore.checkedPath("$path/$collectionPath", document = false))

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    /** Replaces the whole document, or with SetOptions.merge() only the fields given. */
    fun set(data: Map<String, Any?>): Task<Void> = set(data, SetOptions(merge = false))

    fun set(data: Map<String, Any?>, options: SetOptions): Task<Void> =
        firestore.commit(listOf(FirebaseFirestore.Write.Set(path, data, options.merge)))

    /** Changes only the fields given; fails when the document does not exist. */
    fun update(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(FirebaseFirestore.Write.Update(path, data)))

    /** Succeeds also when the document does not exist. */
    fun delete(): Task<Void> = firestore.commit(listOf(FirebaseFirestore.Write.Delete(path)))

    internal fun snapshot(): DocumentSnapshot = DocumentSnapshot(firestore, path, firestore.read(path))
}

class SetOptions internal constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(merge = true)
    }
}
