/*
 * Returns null for every item, for use as a default key function.
 */
package com.example.ui.b2b

import kotlin.jvm.functions.Function1

object ItemsDefaultKey : Function1<Any?, Nothing?> {

    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
