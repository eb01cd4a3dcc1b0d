/*
 * Local replacement for the Cloud Firestore client library (com.google.firebase:firebase-firestore),
 * not the real one: fills a model class from a document's fields, as toObject does. The class is
 * built through its no-argument constructor and each field whose name matches a document field is
 * set. @DocumentId fields get the document id, @IgnoreExtraProperties silences the warning for
 * fields the class lacks, and @ServerTimestamp fields read the time stored at the write (this store
 * never holds a pending server timestamp).
 */
package com.google.firebase.firestore

import android.util.Log
import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier

internal object CustomClassMapper {
    private const val TAG = "Firestore"

    fun <T : Any> toObject(data: Map<String, Any?>, documentId: String, clazz: Class<T>): T {
        val instance = try {
            clazz.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${clazz.name} does not define a no-argument constructor.", e)
        }
        val fields = generateSequence<Class<*>>(clazz) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
            .onEach { it.isAccessible = true }
            .associateBy { it.name }
        val documentIdFields = fields.values.filter { it.isAnnotationPresent(DocumentId::class.java) }
        for ((name, value) in data) {
            if (documentIdFields.any { it.name == name }) {
                throw RuntimeException("'$name' was found from document $documentId, cannot apply @DocumentId on this property for class ${clazz.name}")
            }
            val field = fields[name]
            if (field == null) {
                // Unknown fields are skipped either way; without the annotation they are also logged.
                if (!clazz.isAnnotationPresent(IgnoreExtraProperties::class.java)) {
                    Log.w(TAG, "No setter/field for $name found on class ${clazz.name}")
                }
                continue
            }
            field.set(instance, converted(value, field))
        }
        documentIdFields.forEach { it.set(instance, documentId) }
        return instance
    }

    private fun converted(value: Any?, field: Field): Any? {
        val type = field.type
        fun fail(): Nothing = throw RuntimeException(
            "Could not deserialize object. Failed to convert a value of type ${value?.javaClass?.name} to ${type.name} (found in field '${field.name}')"
        )
        return when {
            value == null -> null
            type == Any::class.java -> value
            type == String::class.java -> value as? String ?: fail()
            type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> (value as? Number ?: fail()).toInt()
            type == Long::class.javaPrimitiveType || type == Long::class.javaObjectType -> (value as? Number ?: fail()).toLong()
            type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> (value as? Number ?: fail()).toDouble()
            type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value as? Boolean ?: fail()
            type == Timestamp::class.java -> value as? Timestamp ?: fail()
            List::class.java.isAssignableFrom(type) -> value as? List<*> ?: fail()
            Map::class.java.isAssignableFrom(type) -> value as? Map<*, *> ?: fail()
            else -> fail()
        }
    }
}
