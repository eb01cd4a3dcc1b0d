/*
 * Function that ignores its argument and always returns null.
 */
package com.example.ui.b2c

object PreventiveMaintenanceNoKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
