/*
 * Stand-in for the Firebase AI Logic library (com.google.firebase:firebase-ai), which Maven Central
 * does not serve; it is not the real client and reaches no model. Its answer is built from the
 * caller's own prompt: with a response schema it is JSON shaped by that schema (see
 * type/Schema.kt), without one it is the last line of the prompt.
 */
package com.google.firebase.ai

import com.google.firebase.Firebase
import com.google.firebase.ai.type.Content
import com.google.firebase.ai.type.GenerateContentResponse
import com.google.firebase.ai.type.GenerationConfig
import com.google.firebase.ai.type.GenerativeBackend
import com.google.firebase.ai.type.content

class FirebaseAI internal constructor() {
    fun generativeModel(
        modelName: String,
        generationConfig: GenerationConfig? = null,
        systemInstruction: Content? = null,
    ): GenerativeModel = GenerativeModel(generationConfig)
}

@Suppress("UNUSED_PARAMETER")
fun Firebase.ai(backend: GenerativeBackend = GenerativeBackend.googleAI()): FirebaseAI = FirebaseAI()

class GenerativeModel internal constructor(private val generationConfig: GenerationConfig?) {

    suspend fun generateContent(prompt: String): GenerateContentResponse = generateContent(content { addText(prompt) })

    suspend fun generateContent(vararg prompt: Content): GenerateContentResponse {
        // Images can't be read by the stand-in; only the text parts shape the answer.
        val text = prompt.flatMap { it.texts }.joinToString("\n")
        val schema = generationConfig?.responseSchema
        return GenerateContentResponse(
            if (schema != null) schema.answer(text).toString()
            else text.lines().lastOrNull { it.isNotBlank() }?.trim()
        )
    }
}
