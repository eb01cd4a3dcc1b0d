/*
 * Stand-in for the Firebase AI Logic library (com.google.firebase:firebase-ai), not the real one:
 * the request and response types the app builds and reads (content, generation and thinking
 * settings, backend, response) and the error types it tells apart. None of the errors is ever
 * raised by the stand-in.
 */
package com.google.firebase.ai.type

import android.graphics.Bitmap

class Content internal constructor(internal val texts: List<String>) {
    class Builder internal constructor() {
        internal val texts = mutableListOf<String>()

        fun addText(text: String): Builder = apply { texts += text }

        @Suppress("UNUSED_PARAMETER")
        fun addImage(image: Bitmap): Builder = this
    }
}

fun content(init: Content.Builder.() -> Unit): Content = Content(Content.Builder().apply(init).texts.toList())

class GenerationConfig internal constructor(internal val responseSchema: Schema?) {
    class Builder internal constructor() {
        var temperature: Float? = null
        var maxOutputTokens: Int? = null
        var responseMimeType: String? = null
        var responseSchema: Schema? = null
        var thinkingConfig: ThinkingConfig? = null
    }
}

fun generationConfig(init: GenerationConfig.Builder.() -> Unit): GenerationConfig =
    GenerationConfig(GenerationConfig.Builder().apply(init).responseSchema)

enum class ThinkingLevel { MINIMAL, LOW }

class ThinkingConfig internal constructor(val thinkingLevel: ThinkingLevel?) {
    class Builder internal constructor() {
        var thinkingLevel: ThinkingLevel? = null
    }
}

fun thinkingConfig(init: ThinkingConfig.Builder.() -> Unit): ThinkingConfig =
    ThinkingConfig(ThinkingConfig.Builder().apply(init).thinkingLevel)

class GenerativeBackend private constructor() {
    companion object {
        @JvmStatic
        fun googleAI(): GenerativeBackend = GenerativeBackend()
    }
}

class GenerateContentResponse internal constructor(val text: String?)

sealed class FirebaseAIException(message: String) : RuntimeException(message)

class QuotaExceededException internal constructor(message: String) : FirebaseAIException(message)

class RequestTimeoutException internal constructor(message: String) : FirebaseAIException(message)

class ServerException internal constructor(message: String) : FirebaseAIException(message)
