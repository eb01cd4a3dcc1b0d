/*
 * Local replacement for the Cloud Firestore client library (com.google.firebase:firebase-firestore),
 * not the real one: the write sentinels of FieldValue, resolved by the in-process store when the
 * write applies, and the annotations that model classes carry.
 */
package com.google.firebase.firestore

import com.google.firebase.Timestamp

abstract class FieldValue internal constructor() {
    /** The value to store, given the field's previous value and the time of the write. */
    internal abstract fun resolve(previous: Any?, now: Timestamp): Any?

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = object : FieldValue() {
            override fun resolve(previous: Any?, now: Timestamp): Any = now
        }

        /** Adds to a stored number; a missing or non-numeric field becomes the operand. */
        @JvmStatic
        fun increment(l: Long): FieldValue = object : FieldValue() {
            override fun resolve(previous: Any?, now: Timestamp): Any = when (previous) {
                is Long -> previous + l
                is Double -> previous + l
                else -> l
            }
        }
    }
}

/** The field receives the document's id when the document is read into the class. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
annotation class DocumentId

/** The field holds a time set by the server at the write. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION)
annotation class ServerTimestamp

/** Document fields the class lacks are skipped without a warning. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class IgnoreExtraProperties
