/*
 * Maps an index to key(items[index]); an out-of-range index throws.
 */
package com.example.ui.chat

class ItemKeyByIndex(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = key(items[index])
}
