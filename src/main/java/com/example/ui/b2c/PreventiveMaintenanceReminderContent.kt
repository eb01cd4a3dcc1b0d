/*
 * Renders one preventive maintenance reminder as a card body: a header row with a tinted badge and
 * a cost range, then the title, the summary and a full-width outlined button. The reminder is only
 * read, and a click on the button hands that same reminder back through onScheduleReminder.
 * Because it extends ColumnScope, it can only be called inside a Column.
 */
package com.example.ui.b2c

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.data.model.PreventiveMaintenanceReminder
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluNavy

@Composable
internal fun ColumnScope.PreventiveMaintenanceReminderContent(
    reminder: PreventiveMaintenanceReminder,
    onScheduleReminder: (PreventiveMaintenanceReminder) -> Unit
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // SpaceBetween pins the badge to the start and the cost to the end, and CenterVertically
        // lines them up even when their heights differ.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = Color(0xFFE0F2FE)
            ) { PreventiveMaintenanceSurfaceContent(reminder) }

            // Min and max are printed as they are, with a euro sign after each, so 80 and 120 give
            // 80€-120€; nothing checks that min is below max.
            Text(
                text = "${reminder.estimatedCostMin}€-${reminder.estimatedCostMax}€",
                style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold),
                color = SoluGreen
            )
        }

        Spacer(modifier = Modifier.height(6.dp))

        // At most two lines, so a long title is cut off instead of making the card taller.
        Text(
            text = reminder.title,
            style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold),
            color = SoluNavy,
            maxLines = 2,
        )

        Spacer(modifier = Modifier.height(4.dp))

        Text(
            text = reminder.summary,
            style = MaterialTheme.typography.bodySmall.copy(fontSize = 11.sp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 2
        )

        Spacer(modifier = Modifier.height(8.dp))

        // The test tag carries the reminder id, so id 7 gives btn_preventive_7 and each card's
        // button can be found on its own; duplicate ids would give duplicate tags.
        OutlinedButton(
            onClick = { onScheduleReminder(reminder) },
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 40.dp)
                .testTag("btn_preventive_${reminder.id}"),
            shape = RoundedCornerShape(8.dp),
            border = BorderStroke( 1.dp , SoluNavy ),
            contentPadding = PaddingValues(horizontal = 10.dp, vertical = 6.dp),
        ) { B2CHomeScreenSlots.scheduleReviewButtonContent(this) }
    }
}

/**
 * The badge inside the reminder's light-blue Surface: the season label, e.g. "OTONO / INVIERNO".
 */
@Composable
private fun PreventiveMaintenanceSurfaceContent(reminder: PreventiveMaintenanceReminder) {
    Text(
        text = reminder.seasonLabel,
        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Bold, fontSize = 10.sp),
        color = Color(0xFF0369A1),
        maxLines = 1,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp)
    )
}
