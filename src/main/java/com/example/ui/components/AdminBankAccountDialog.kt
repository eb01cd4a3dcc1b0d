/*
 * The director's dialog for the platform's direct-debit bank account. It shows the stored account
 * (IBAN masked) and keeps the form locked until the edit password is verified by the view model;
 * the same password then goes with the save or the removal, which the manager checks again and
 * records in the security log. A refused password shows the manager's message and leaves the form
 * locked.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.example.ui.MainViewModel
import com.example.ui.theme.soluNavy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Everything the dialog holds lives in plain remember state. Closing or recreating the dialog
 * loses the typed password and the unlocked flag, so each opening starts locked.
 */
@Composable
fun AdminBankAccountDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    // The stored account can be null, and the summary card below handles that case.
    val account by viewModel.platformBankAccount.collectAsState()
    var password by remember { mutableStateOf("") }
    var unlocked by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    var messageOk by remember { mutableStateOf(false) }
    // The five form fields are seeded from the account only at first composition. With a null
    // account they all start empty. Later emissions of platformBankAccount, such as after a save
    // or removal, update the summary card but not these fields.
    var holder by remember { mutableStateOf(account?.holder.orEmpty()) }
    var iban by remember { mutableStateOf(account?.iban.orEmpty()) }
    var bankName by remember { mutableStateOf(account?.bankName.orEmpty()) }
    var bicSwift by remember { mutableStateOf(account?.bicSwift.orEmpty()) }
    var concept by remember { mutableStateOf(account?.concept.orEmpty()) }
    // One callback serves verification, saving and removal. It stores whether the outcome was
    // good, which picks green or red, and the text shown under the form.
    val report: (Boolean, String) -> Unit = { ok, msg ->
        messageOk = ok
        message = msg
    }

    // Dismissing by tapping outside or pressing back calls onDismiss, the same as the "Cerrar"
    // button.
    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dialog_admin_bank_account"),
        title = { Text("Cuenta Bancaria Domiciliación", fontWeight = FontWeight.Bold, color = soluNavy) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The summary card reflects the latest emitted account, independent of what is
                // typed in the form.
                Card(
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFF0FDF4)),
                    border = BorderStroke(1.dp, Color(0xFF86EFAC))
                ) {
                    // Copying the delegated property into a local value allows the null check to
                    // smart-cast it.
                    val current = account
                    // The summary needs a non-null account marked isConfigured; anything else
                    // shows the "no account" text. updatedAtMillis is read as epoch milliseconds
                    // and formatted in the default locale and time zone.
                    Text(
                        if (current != null && current.isConfigured) {
                            "${current.holder} • ${current.shortSummaryLabel()}\n" +
                                "Actualizada por ${current.updatedBy} el " +
                                SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(current.updatedAtMillis))
                        } else "No hay ninguna cuenta de domiciliación configurada.",
                        modifier = Modifier.padding(10.dp).testTag("text_bank_account_summary"),
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // Any change to the password locks the form again. The form can therefore only
                // stay open with the exact password that was verified, and that same string goes
                // with the later save or removal.
                OutlinedTextField(
                    value = password,
                    onValueChange = {
                        password = it
                        unlocked = false
                    },
                    modifier = Modifier.fillMaxWidth().testTag("input_bank_edit_password"),
                    label = { Text("Contraseña de edición") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation()
                )
                // While locked, only the unlock button shows; the editable fields are not composed
                // at all.
                if (!unlocked) {
                    Button(
                        onClick = {
                            val (ok, msg) = viewModel.verifyBankAccountEditPassword(password)
                            unlocked = ok
                            report(ok, msg)
                        },
                        modifier = Modifier.fillMaxWidth().testTag("btn_bank_unlock"),
                        colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                    ) { Text("Desbloquear edición") }
                } else {
                    // The fields hold exactly what is typed; nothing here trims or validates them
                    // before saving.
                    OutlinedTextField(holder, { holder = it }, Modifier.fillMaxWidth().testTag("input_bank_holder"), label = { Text("Titular") }, singleLine = true)
                    OutlinedTextField(iban, { iban = it }, Modifier.fillMaxWidth().testTag("input_bank_iban"), label = { Text("IBAN") }, singleLine = true)
                    OutlinedTextField(bankName, { bankName = it }, Modifier.fillMaxWidth().testTag("input_bank_name"), label = { Text("Entidad") }, singleLine = true)
                    OutlinedTextField(bicSwift, { bicSwift = it }, Modifier.fillMaxWidth().testTag("input_bank_bic"), label = { Text("BIC / SWIFT") }, singleLine = true)
                    OutlinedTextField(concept, { concept = it }, Modifier.fillMaxWidth().testTag("input_bank_concept"), label = { Text("Concepto del cargo") }, singleLine = true)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Saving sends the verified password with all five raw field values. The
                        // outcome arrives through report, so the dialog shows whatever the view
                        // model reports.
                        Button(
                            onClick = { viewModel.savePlatformBankAccount(password, holder, iban, bankName, bicSwift, concept, report) },
                            modifier = Modifier.testTag("btn_bank_save"),
                            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF047857))
                        ) { Text("Guardar") }
                        // Removal sends only the password. The form fields keep their text
                        // afterwards, while the summary card follows the account flow.
                        TextButton(
                            onClick = { viewModel.clearPlatformBankAccount(password, report) },
                            modifier = Modifier.testTag("btn_bank_clear")
                        ) { Text("Eliminar", color = Color(0xFFDC2626)) }
                    }
                }
                // The last reported message stays visible until another action replaces it.
                message?.let {
                    Text(
                        it,
                        modifier = Modifier.testTag("text_bank_message"),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (messageOk) Color(0xFF047857) else Color(0xFFDC2626)
                    )
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar", color = soluNavy) }
        }
    )
}
