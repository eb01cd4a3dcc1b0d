/*
 * Reviews of a professional: a star row, one card per review, the list with its average, the
 * "Valorar" button and the dialog in which a client writes a review. They take the reviews and
 * callbacks as parameters, so the client's professional sheet and quotes tab and the
 * professional's own reviews tab show the same parts; the caller decides what submitting does.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.StarBorder
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.example.data.local.ReviewEntity
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluGold
import com.example.ui.theme.SoluNavy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Five stars, [rating] of them filled; with [onRatingChange] each star is a button that sets the
 * rating to its position.
 */
@Composable
fun StarRatingRow(rating: Int, onRatingChange: ((Int) -> Unit)? = null, starSize: Dp = 16.dp) {
    // A star is filled when its position is at most rating: rating 3 fills stars 1 to 3 and
    // outlines 4 and 5; 0 or less fills none, and anything above 5 fills all five.
    Row(verticalAlignment = Alignment.CenterVertically) {
        (1..5).forEach { position ->
            val icon = if (position <= rating) Icons.Default.Star else Icons.Default.StarBorder
            // With a callback each star becomes a tagged button with a description; without one
            // the stars are decorative icons with no content description, so screen readers do not
            // announce them one by one.
            if (onRatingChange != null) {
                IconButton(onClick = { onRatingChange(position) }, modifier = Modifier.testTag("star_$position")) {
                    Icon(icon, contentDescription = "$position estrellas", tint = SoluGold, modifier = Modifier.size(starSize))
                }
            } else {
                Icon(icon, contentDescription = null, tint = SoluGold, modifier = Modifier.size(starSize))
            }
        }
    }
}

/**
 * The header row gives the client name the free width and puts the stars at 14dp on the right; the
 * second line joins service title, date and, for verified clients, a "Cliente verificado" suffix.
 */
@Composable
fun ReviewCard(review: ReviewEntity, modifier: Modifier = Modifier) {
    Card(modifier = modifier.fillMaxWidth().padding(vertical = 4.dp), shape = RoundedCornerShape(10.dp)) {
        Column(modifier = Modifier.padding(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(review.clientName, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f))
                StarRatingRow(review.rating, starSize = 14.dp)
            }
            // The date is the epoch-millisecond timestamp as dd/MM/yyyy in the default locale; the
            // if expression is the right operand of +, so the suffix is appended only when
            // isVerifiedClient is true.
            Text(
                "${review.serviceTitle} • ${SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(Date(review.timestamp))}" +
                    if (review.isVerifiedClient) " • Cliente verificado" else "",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            // A blank comment draws nothing, so a stars-only review shows just the header and the
            // meta line.
            if (review.comment.isNotBlank()) Text(review.comment, style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * The reviews with their average first; nothing but a hint when there are none.
 */
@Composable
fun ReviewsList(reviews: List<ReviewEntity>, modifier: Modifier = Modifier) {
    Column(modifier = modifier.fillMaxWidth()) {
        if (reviews.isEmpty()) {
            Text("Todavía no hay valoraciones.", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        } else {
            // Only reached with at least one review, so average() never sees an empty list, which
            // would give NaN; ratings 5, 4 and 4 average 4.333 and print as "Media 4.3 / 5 • 3
            // valoraciones".
            val average = reviews.map { it.rating }.average()
            // Locale.US fixes the decimal point as a dot whatever the device locale, unlike the
            // rating line in ProfessionalProfileListItem, which follows the default locale.
            Text(String.format(Locale.US, "Media %.1f / 5 • %d valoraciones", average, reviews.size), color = SoluNavy, style = MaterialTheme.typography.labelMedium)
            reviews.forEach { ReviewCard(it) }
        }
    }
}

/**
 * A tagged outlined button whose body comes from ReviewComponentsSlots; the click is passed
 * through unchanged.
 */
@Composable
fun RateProButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.testTag("btn_rate_pro"),
        content = ReviewComponentsSlots.rateReviewButtonContent
    )
}

/**
 * The client writes a review: stars, comment and publish. [onSubmit] gets the rating (1 to 5)
 * and the comment; the caller closes the dialog when its call answers.
 */
@Composable
fun WriteReviewDialog(
    proName: String,
    isDemoMode: Boolean,
    onDismiss: () -> Unit,
    onSubmit: (Int, String) -> Unit
) {
    // The form starts at five stars and an empty comment; the state is remembered without keys, so
    // it lasts across recompositions but starts over each time the dialog enters composition
    // again.
    var rating by remember { mutableIntStateOf(5) }
    var comment by remember { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("write_review_dialog"),
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Valorar a $proName", modifier = Modifier.weight(1f))
                // The close icon and the cancel button both call onDismiss, as does a dismiss
                // request from outside the dialog.
                IconButton(onClick = onDismiss, content = ReviewComponentsSlots.closeIconContent)
            }
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Demo mode adds a button that overwrites both fields with five stars and a fixed
                // sample comment, replacing whatever was typed.
                if (isDemoMode) {
                    OutlinedButton(
                        onClick = {
                            rating = 5
                            comment = "Muy puntual, limpio y transparente con el presupuesto. Dejó todo funcionando perfectamente."
                        },
                        modifier = Modifier.fillMaxWidth(),
                        border = BorderStroke(1.dp, SoluBlue),
                        content = ReviewComponentsSlots.sampleButtonContent
                    )
                }
                // The rating changes only through a star tap, which passes a position from 1 to 5,
                // so with the initial 5 the value sent to onSubmit always stays within 1 to 5.
                StarRatingRow(rating, onRatingChange = { rating = it }, starSize = 28.dp)
                // The comment is stored as typed and trimmed only when publishing, so an all-space
                // comment reaches onSubmit as an empty string.
                OutlinedTextField(
                    value = comment,
                    onValueChange = { comment = it },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 100.dp).testTag("input_review_comment"),
                    placeholder = ReviewComponentsSlots.placeholderTextContent
                )
                Spacer(Modifier.height(4.dp))
            }
        },
        confirmButton = {
            Button(
                onClick = { onSubmit(rating, comment.trim()) },
                modifier = Modifier.testTag("btn_publish_review"),
                colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
                content = ReviewComponentsSlots.publishButtonContent
            )
        },
        dismissButton = {
            OutlinedButton(onClick = onDismiss, content = ReviewComponentsSlots.cancelButtonContent)
        }
    )
}
