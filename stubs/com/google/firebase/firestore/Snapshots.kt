/*
 * Local replacement for the Cloud Firestore client library (com.google.firebase:firebase-firestore),
 * not the real one: document and query snapshots of the in-process store, and the snapshots() flows
 * that emit the current state and then a new snapshot after each write that changes it.
 */
package com.google.firebase.firestore

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.buffer
import kotlinx.coroutines.flow.callbackFlow

/** One document as read; every field getter gives null when the document or the field is absent. */
class DocumentSnapshot internal constructor(
    private val firestore: FirebaseFirestore,
    private val path: String,
    private val fields: Map<String, Any?>?,
) {
    /**
     * Writes apply at once in this store, so no server timestamp is ever pending and every
     * behaviour reads the same stored time.
     */
    enum class ServerTimestampBehavior { NONE, ESTIMATE }

    val id: String get() = path.substringAfterLast('/')

    val reference: DocumentReference get() = DocumentReference(firestore, path)

    fun exists(): Boolean = fields != null

    fun get(field: String): Any? = fields?.get(field)

    fun getString(field: String): String? = typed(field, String::class.java)

    fun getLong(field: String): Long? = typed(field, Number::class.java)?.toLong()

    fun getDouble(field: String): Double? = typed(field, Number::class.java)?.toDouble()

    fun getBoolean(field: String): Boolean? = typed(field, java.lang.Boolean::class.java) as Boolean?

    fun <T : Any> toObject(valueType: Class<T>): T? = toObject(valueType, ServerTimestampBehavior.NONE)

    fun <T : Any> toObject(valueType: Class<T>, serverTimestampBehavior: ServerTimestampBehavior): T? =
        fields?.let { CustomClassMapper.toObject(it, id, valueType) }

    // A field of another type is an error, as in the real client (a Timestamp is not a Long).
    private fun <T> typed(field: String, type: Class<T>): T? {
        val value = fields?.get(field) ?: return null
        if (!type.isInstance(value)) throw RuntimeException("Field '$field' is not a ${type.name}")
        return type.cast(value)
    }

    override fun equals(other: Any?): Boolean =
        other is DocumentSnapshot && other.firestore === firestore && other.path == path && other.fields == fields

    override fun hashCode(): Int = path.hashCode() * 31 + fields.hashCode()
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    val isEmpty: Boolean get() = documents.isEmpty()

    fun <T : Any> toObjects(clazz: Class<T>, serverTimestampBehavior: DocumentSnapshot.ServerTimestampBehavior): List<T> =
        documents.mapNotNull { it.toObject(clazz, serverTimestampBehavior) }

    override fun equals(other: Any?): Boolean = other is QuerySnapshot && other.documents == documents

    override fun hashCode(): Int = documents.hashCode()
}

/** Live results of the query; the listener is removed when the collector stops. */
fun Query.snapshots(): Flow<QuerySnapshot> = callbackFlow {
    val remove = firestore.listen({ snapshot() }) { trySend(it) }
    awaitClose { remove() }
}.buffer(Channel.UNLIMITED)

/** Live state of the document, including its absence. */
fun DocumentReference.snapshots(): Flow<DocumentSnapshot> = callbackFlow {
    val remove = firestore.listen({ snapshot() }) { trySend(it) }
    awaitClose { remove() }
}.buffer(Channel.UNLIMITED)
