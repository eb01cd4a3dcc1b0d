/*
 * Content-type function that returns null for every item, whatever it is given.
 */
package com.example.ui.components

private object DefaultItemContentType : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
