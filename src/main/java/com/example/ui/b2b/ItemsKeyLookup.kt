/*
 * Adapts a per-item key function to an index: it reads items[index], then applies key to it.
 */
package com.example.ui.b2b

import kotlin.jvm.functions.Function1

class ItemsKeyLookup(
    private val key: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
