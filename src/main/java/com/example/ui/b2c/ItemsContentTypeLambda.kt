/*
 * Turns a per-item content-type function into an index lookup whose result may be null.
 */
package com.example.ui.b2c

class ItemsContentTypeLambda<T>(
    val contentType: (T) -> Any?,
    val items: List<T>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
