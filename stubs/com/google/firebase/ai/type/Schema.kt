/*
 * Stand-in for the Firebase AI Logic library (com.google.firebase:firebase-ai), not the real one:
 * the response schema a caller asks for, and the stand-in's answer shaped by it. Every value comes
 * from the caller's prompt: texts are its last line, an enumeration takes the first value the
 * prompt names (else its first value), an integer the first number in the prompt (else 0), a
 * boolean whether the prompt has any text, and a nullable property is null.
 */
package com.google.firebase.ai.type

import org.json.JSONObject

class Schema private constructor(
    private val type: String,
    private val nullable: Boolean = false,
    private val properties: Map<String, Schema> = emptyMap(),
    private val values: List<String> = emptyList(),
) {
    internal fun answer(prompt: String): Any = when {
        nullable -> JSONObject.NULL
        type == "OBJECT" -> JSONObject().apply { properties.forEach { (name, schema) -> put(name, schema.answer(prompt)) } }
        type == "STRING" -> prompt.lines().lastOrNull { it.isNotBlank() }?.trim().orEmpty()
        type == "ENUM" -> values.firstOrNull { prompt.contains(it.replace('_', ' '), ignoreCase = true) } ?: values.first()
        type == "INTEGER" -> Regex("\\d+").find(prompt)?.value?.toIntOrNull() ?: 0
        else -> prompt.isNotBlank()
    }

    companion object {
        /** Every property is answered; optional ones are only allowed to be missing. */
        @Suppress("UNUSED_PARAMETER")
        @JvmStatic
        fun obj(properties: Map<String, Schema>, optionalProperties: List<String> = emptyList()): Schema =
            Schema("OBJECT", properties = properties)

        @JvmStatic
        fun str(description: String? = null, nullable: Boolean = false): Schema = Schema("STRING", nullable)

        @JvmStatic
        fun boolean(description: String? = null, nullable: Boolean = false): Schema = Schema("BOOLEAN", nullable)

        @JvmStatic
        fun numInt(description: String? = null, nullable: Boolean = false): Schema = Schema("INTEGER", nullable)

        @JvmStatic
        fun enumeration(values: List<String>, description: String? = null, nullable: Boolean = false): Schema =
            Schema("ENUM", nullable, values = values)
    }
}
