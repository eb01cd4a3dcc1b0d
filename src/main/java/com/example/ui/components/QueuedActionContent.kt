/*
 * Draws one queued offline action as a compact row. The row has a sync icon in a tinted circle,
 * then a text column. The column's first line pairs the action type label with a fixed "En cola"
 * tag, and the action's title and summary sit below it. Content is declared as an extension on
 * ColumnScope, so it can only be called from inside a Column or another ColumnScope receiver.
 */
package com.example.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.offline.QueuedOfflineAction

/**
 * The action is read on every composition and no other state is kept, so the row shows whatever
 * the action holds when it is composed.
 */
class QueuedActionContent(private val act: QueuedOfflineAction) {
    @Composable
    fun ColumnScope.Content() {
                    Row(
                        modifier = Modifier.padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Box(
                            modifier = Modifier.size(32.dp).clip(CircleShape).background(Color(0xFFE0F2FE)),
                            contentAlignment = Alignment.Center
                        ) {
                            // A null content description marks the icon as decorative, so
                            // accessibility services skip it.
                            Icon(Icons.Default.Sync, null, modifier = Modifier.size(18.dp), tint = Color(0xFF0284C7))
                        }
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) gives the text column all the width left after the 32dp
                        // circle and the 10dp spacer, so long text wraps inside the row instead of
                        // overflowing it.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = act.actionType.label,
                                    modifier = Modifier
                                        .weight(1f)
                                        .padding(end = 8.dp),
                                    color = Color(0xFF0284C7),
                                    style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold)
                                )
                                // This tag has no weight, stays on one line and does not wrap, so
                                // it is measured before the weighted label, which then gets the
                                // remaining width; a long type label wraps while the tag stays
                                // whole.
                                Text(
                                    text = "En cola",
                                    softWrap = false,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall.copy(color = Color(0xFF94A3B8), fontSize = 10.sp)
                                )
                            }
                            Text(act.title, color = Color(0xFF0F172A), style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold))
                            Text(act.summary, color = Color(0xFF64748B), style = MaterialTheme.typography.labelSmall)
                        }
                    }
    }
}
