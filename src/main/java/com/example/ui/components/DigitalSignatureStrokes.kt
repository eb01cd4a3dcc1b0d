/*
 * Records freehand signature strokes from drag gestures. The stroke being drawn lives in
 * currentPath, and each finished stroke is added to paths for drawing.
 */
package com.example.ui.components

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.detectSignatureStrokes(
    currentPath: androidx.compose.runtime.MutableState<List<Offset>>,
    paths: SnapshotStateList<List<Offset>>
) {
    // Each drag event consumes the pointer change and adds its position in a new list, so the
    // state sees a new value.
    detectDragGestures(
        onDragStart = { offset ->
            currentPath.value = listOf(offset)
        },
        onDragEnd = {
            if (currentPath.value.isNotEmpty()) {
                // Only non-empty strokes are kept. currentPath then resets so the next drag starts
                // fresh.
                paths.add(currentPath.value)
                currentPath.value = emptyList()
            }
        },
        onDrag = { change, _ ->
            change.consume()
            currentPath.value = currentPath.value + change.position
        }
    )
}
