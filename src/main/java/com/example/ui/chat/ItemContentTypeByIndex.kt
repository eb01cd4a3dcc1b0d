/*
 * Maps an index to contentType(items[index]); indexes outside items throw.
 */
package com.example.ui.chat

class ItemContentTypeByIndex(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
  override fun invoke(index: Int): Any? = contentType(items[index])
}
