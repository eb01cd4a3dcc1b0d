/*
 * Looks up items[index] and returns contentType of it; bad indexes throw.
 */
package com.example.ui.b2c

class PreventiveMaintenanceItemContentType(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
