package com.example.ui.components

// Yields no content type for any list item.
private val NullItemKey: (Any?) -> Any? = { null }
