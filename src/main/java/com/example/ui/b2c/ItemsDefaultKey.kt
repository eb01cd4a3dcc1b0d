/*
 * Stateless singleton function that ignores its argument and always returns null.
 */
package com.example.ui.b2c

object ItemsDefaultKey : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}
