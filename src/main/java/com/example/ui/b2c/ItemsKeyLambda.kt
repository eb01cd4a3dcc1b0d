/*
 * Turns a per-item key function into an index lookup; indexes outside items throw.
 */
package com.example.ui.b2c

class ItemsKeyLambda<T>(
    val key: (T) -> Any,
    val items: List<T>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
