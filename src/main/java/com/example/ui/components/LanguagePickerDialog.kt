/*
 * The language picker opened from the menu's language row: the sixteen languages of
 * AppLocalization with their flag, own name and region, the current one marked. Choosing one hands
 * its code to the view model, which stores it and re-renders every tr() text (and the layout
 * direction) in that language.
 */
package com.example.ui.components

import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.example.ui.MainViewModel
import com.example.ui.localization.AppLocalization
import com.example.ui.localization.tr
import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluNavy

@Composable
fun LanguagePickerDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    val current by viewModel.appLanguage.collectAsState()

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dialog_language_picker"),
        title = {
            Column {
                Text(tr("select_language"), fontWeight = FontWeight.Bold, color = soluNavy)
                Text(tr("available_languages_count"), style = MaterialTheme.typography.labelMedium, color = soluBlue)
            }
        },
        text = {
            Column {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth().heightIn(max = 420.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    items(AppLocalization.languages, key = { it.code }) { language ->
                        val selected = language.code.equals(current, ignoreCase = true)
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .testTag("language_${language.code}")
                                .clickable {
                                    viewModel.setAppLanguage(language.code)
                                    Toast.makeText(
                                        context,
                                        "${AppLocalization.tr("language_changed_to", language.code)} ${language.nativeName}",
                                        Toast.LENGTH_SHORT
                                    ).show()
                                    onDismiss()
                                },
                            shape = RoundedCornerShape(10.dp),
                            colors = CardDefaults.cardColors(containerColor = if (selected) Color(0xFFE0F2FE) else Color(0xFFF8FAFC)),
                            border = BorderStroke(1.dp, if (selected) soluBlue else Color(0xFFE2E8F0))
                        ) {
                            Row(modifier = Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(language.flag)
                                Spacer(Modifier.width(10.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(language.nativeName, fontWeight = FontWeight.Bold)
                                    Text(language.region, style = MaterialTheme.typography.labelSmall, color = Color(0xFF64748B))
                                }
                                if (selected) {
                                    Text(tr("selected"), style = MaterialTheme.typography.labelSmall, color = soluBlue)
                                }
                            }
                        }
                    }
                }
                Text(tr("lang_dialog_footer"), style = MaterialTheme.typography.labelSmall, modifier = Modifier.padding(top = 8.dp))
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text(tr("close"), color = soluNavy) }
        }
    )
}
