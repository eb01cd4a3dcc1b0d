/*
 * Index adapter for contentType: it reads items[index] and returns contentType of that item, and
 * an out-of-range index throws.
 */
package com.example.ui.b2b

import kotlin.jvm.functions.Function1

class ItemsContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
