/*
 * Turns a list index into the key of the item at that index; an index outside items throws.
 */
package com.example.ui.components

private class ItemKeyMapper(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
