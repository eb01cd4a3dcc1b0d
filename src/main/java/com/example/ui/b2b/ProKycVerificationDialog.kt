/*
 * Shows a dialog where a professional account reviews its verification status and enters an
 * identity document, a tax registration reference and a liability policy reference. The fields are
 * prefilled from the current account, then from the view model's pro settings, then from fixed
 * literals. The document field is checked on every change through
 * `ClientAutoVerificationEngine.validateIdentityDocument`, which drives a green or red hint under
 * it. On submit, the document is validated again and the other two fields must be non-blank. Only
 * then is the normalized document passed to `viewModel.submitProKyc`; any failure is shown in a
 * shared error line that every edit clears.
 */
package com.example.ui.b2b

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/**
 * The caller controls visibility: `onDismiss` is invoked by the dialog's outside-tap or back
 * request, the close icon and the Cancel button. The submit path never calls it.
 */
@Composable
fun ProKycVerificationDialog(
    viewModel: com.example.ui.MainViewModel,
    onDismiss: () -> Unit,
) {
    // All three values are collected as Compose state, so any emission from the view model
    // recomposes the dialog and recomputes the status and notes below.
    val proSettings by viewModel.proSettings.collectAsState()
    val currentAccount by viewModel.currentAccount.collectAsState()
    val isDemoMode by viewModel.isDemoModeEnabled.collectAsState()

    // The account's status wins when the account is non-null and its `kycStatus` is non-null.
    // Otherwise the pro settings value is used, and "APPROVED" applies when settings or their
    // status are null. For example, a null account plus settings with a null status shows the
    // approved banner.
    val status = currentAccount?.kycStatus ?: (if (proSettings != null) (proSettings?.kycStatus ?: "APPROVED") else "APPROVED")
    // Notes follow the same fallback chain but end in an empty string, so the observations line
    // below is hidden unless some source gives non-blank text.
    val notes = currentAccount?.kycReviewNotes ?: (if (proSettings != null) (proSettings?.kycReviewNotes ?: "") else "")

    // Input field states
    var documentNumber by remember(currentAccount?.id) {
        // Keyed on the account id, so switching accounts resets the field, while a later change in
        // `proSettings` alone does not. With an account, a non-blank `dniDocumentRef` is used,
        // else `nifCif`. If that is null too, the chain falls to the settings reference or "".
        mutableStateOf(
            currentAccount?.let { it.dniDocumentRef?.takeIf { doc -> doc.isNotBlank() } ?: it.nifCif }
                ?: (proSettings?.dniDocumentRef ?: "")
        )
    }

    // A blank account value becomes "" and stops there instead of falling through. For example, "
    // " yields an empty field, while a null account value falls to settings and then to the
    // literal placeholder reference.
    var taxReference by remember(currentAccount?.id) {
        mutableStateOf(
            currentAccount?.taxRegistrationRef?.ifBlank { "" }
                ?: (proSettings?.taxRegistrationRef ?: "ALTA-IAE-EPIGRAFE-504")
        )
    }

    // Mirrors the document field: a non-blank `insurancePolicyRef` is preferred, then
    // `liabilityInsuranceNumber`, then settings, then the literal.
    var insurancePolicy by remember(currentAccount?.id) {
        mutableStateOf(
            currentAccount?.let { it.insurancePolicyRef?.takeIf { pol -> pol.isNotBlank() } ?: it.liabilityInsuranceNumber }
                ?: (proSettings?.insurancePolicyRef ?: "ALLIANZ-RC-392817 (300.000€)")
        )
    }

    // Unkeyed, so an error survives an account switch until the user edits a field or uses the
    // demo fill. Both of those set it back to null.
    var errorMsg by remember { mutableStateOf<String?>(null) }

    // Recomputed only when the document text changes. A blank field gives null, which hides the
    // live hint entirely rather than showing an error.
    val documentValidationResult = remember(documentNumber) {
        if (documentNumber.isNotBlank()) {
            com.example.data.verification.ClientAutoVerificationEngine.validateIdentityDocument(documentNumber)
        } else {
            null
        }
    }

    // The card is capped at 520dp wide, and the column inside scrolls, so the full form stays
    // reachable on short screens or when the keyboard is open.
    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .widthIn(max = 520.dp)
                .testTag("dialog_pro_kyc_verification"),
            shape = RoundedCornerShape(20.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(22.dp)
            ) {
                // Header
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(44.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFEFF6FF)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            imageVector = Icons.Default.VerifiedUser,
                            contentDescription = null,
                            modifier = Modifier.size(26.dp),
                            tint = Color(0xFF2563EB),
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                        Text(
                            "Documentación y Acreditación",
                            style = MaterialTheme.typography.titleMedium.copy(fontWeight = FontWeight.Bold, fontSize = 18.sp),
                        )
                        Text(
                            "Acreditación oficial para profesionales",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The 48dp size keeps the close control at the usual minimum touch target.
                    IconButton(onClick = onDismiss, modifier = Modifier.size(48.dp)) {
                        Icon(Icons.Default.Close, contentDescription = "Cerrar")
                    }
                }

                // The banner below maps "APPROVED" and "PENDING_REVIEW" to their own colors and
                // labels. Any other status string, including unknown ones, falls into the red
                // rejected style.
                Spacer(Modifier.height(14.dp))

                // Status Banner
                val (bgColor, labelText, contentColor) = when (status) {
                    "APPROVED" -> Triple(Color(0xFFDCFCE7), "✅ Verificación Oficial Aprobada", Color(0xFF15803D))
                    "PENDING_REVIEW" -> Triple(Color(0xFFFEF3C7), "⏳ Documentación en Revisión por la Administración", Color(0xFFB45309))
                    else -> Triple(Color(0xFFFEE2E2), "⚠️ Requiere Subsanación / Rechazado", Color(0xFFB91C1C))
                }

                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                    color = bgColor,
                ) {
                    Column(modifier = Modifier.padding(14.dp)) {
                        Text(
                            labelText,
                            style = MaterialTheme.typography.labelLarge.copy(color = contentColor, fontWeight = FontWeight.Bold),
                        )
                        // `notes` is never null here, so `isNullOrBlank` acts as a blank check;
                        // whitespace-only notes are not shown.
                        if (!notes.isNullOrBlank()) {
                            Spacer(Modifier.height(4.dp))
                            Text(
                                "Observaciones: $notes",
                                style = MaterialTheme.typography.bodySmall.copy(color = contentColor),
                            )
                        }
                    }
                }

                Spacer(Modifier.height(16.dp))

                // Credentials Input forms
                Text("Datos y Documentos Exigidos por Normativa:", style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold))
                
                // Shown only while demo mode is enabled. The button overwrites all three fields
                // with fixed sample values and clears any pending error, which also triggers live
                // validation of the sample document.
                if (isDemoMode) {
                    Spacer(Modifier.height(8.dp))
                    androidx.compose.material3.OutlinedButton(
                        onClick = {
                            documentNumber = "12345678Z"
                            taxReference = "ALTA-IAE-EPIGRAFE-504"
                            insurancePolicy = "ALLIANZ-RC-392817 (300.000€)"
                            errorMsg = null
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp)
                            .testTag("btn_demo_example_pro_kyc"),
                        shape = RoundedCornerShape(10.dp),
                        border = androidx.compose.foundation.BorderStroke(1.dp, com.example.ui.theme.SoluBlue)
                    ) {
                        Text("Rellenar con datos de ejemplo")
                    }
                }

                Spacer(Modifier.height(10.dp))
                // Characters capitalization and disabled autocorrect keep the keyboard from
                // altering the entered identifier. Each edit clears `errorMsg`, so a stale submit
                // error disappears as soon as the user changes the input.
                OutlinedTextField(
                    value = documentNumber,
                    onValueChange = {
                        documentNumber = it
                        errorMsg = null
                    },
                    modifier = Modifier.fillMaxWidth().testTag("input_pro_kyc_document"),
                    label = { Text("DNI / NIE / CIF") },
                    placeholder = { Text("12345678Z") },
                    leadingIcon = { Icon(Icons.Default.Badge, contentDescription = null) },
                    keyboardOptions = KeyboardOptions(
                        capitalization = androidx.compose.ui.text.input.KeyboardCapitalization.Characters,
                        autoCorrectEnabled = false,
                        keyboardType = KeyboardType.Text,
                    ),
                    singleLine = true,
                )
                // Live validation feedback for the entered identity document
                if (documentValidationResult != null) {
                    // The message comes from the validation engine in both cases; only the prefix
                    // mark and color depend on `isValid`.
                    Spacer(Modifier.height(3.dp))
                    Text(
                        text = if (documentValidationResult.isValid) {
                            "✓ ${documentValidationResult.message}"
                        } else {
                            "✗ ${documentValidationResult.message}"
                        },
                        color = if (documentValidationResult.isValid) Color(0xFF16A34A) else Color(0xFFDC2626),
                        style = MaterialTheme.typography.labelSmall.copy(fontWeight = FontWeight.Medium),
                    )
                }

                Spacer(Modifier.height(10.dp))
                // No format check is applied to this field; the submit handler only requires it to
                // be non-blank.
                OutlinedTextField(
                    value = taxReference,
                    onValueChange = {
                        taxReference = it
                        errorMsg = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Alta IAE / Autónomos") },
                    placeholder = { Text("ALTA-IAE-EPIGRAFE-504") },
                    leadingIcon = { Icon(Icons.Default.Business, contentDescription = null) },
                    singleLine = true,
                )

                Spacer(Modifier.height(10.dp))
                // Like the tax field, this is checked only for non-blank text at submit, and it
                // has no placeholder.
                OutlinedTextField(
                    value = insurancePolicy,
                    onValueChange = {
                        insurancePolicy = it
                        errorMsg = null
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Póliza RC") },
                    leadingIcon = { Icon(Icons.Default.Shield, contentDescription = null) },
                    singleLine = true,
                )

                Spacer(Modifier.height(8.dp))
                Text(
                    "🔒 Toda la documentación se almacena encriptada y es revisada manualmente por el equipo de cumplimiento legal de DOMUSFIX.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    lineHeight = 15.sp,
                    style = MaterialTheme.typography.labelSmall,
                )

                // Holds either the validation engine's message or the missing-fields message from
                // the submit handler, whichever was set last.
                errorMsg?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        it,
                        color = Color(0xFFDC2626),
                        style = MaterialTheme.typography.bodySmall.copy(fontWeight = FontWeight.Bold),
                    )
                }

                Spacer(Modifier.height(20.dp))
                // The document is validated again at click time rather than reusing the live
                // result, because that result is null for a blank field. Here a blank document
                // still goes through the engine and gets its failure message.
                Button(
                    onClick = {
                        val docValidation = com.example.data.verification.ClientAutoVerificationEngine
                            .validateIdentityDocument(documentNumber)
                        if (!docValidation.isValid) {
                            // Returning from the `Button` lambda stops the handler, so the other
                            // fields are not checked until the document passes.
                            errorMsg = docValidation.message
                            return@Button
                        }
                        if (taxReference.isNotBlank() && insurancePolicy.isNotBlank()) {
                            // Sends `normalizedDocument` from the engine rather than the raw typed
                            // text, while the tax and policy strings are sent exactly as entered,
                            // including any surrounding spaces. A failed outcome is shown in the
                            // error line, and the dialog stays open.
                            viewModel.submitProKyc(docValidation.normalizedDocument, taxReference, insurancePolicy) { success, message ->
                                if (!success) errorMsg = message
                            }
                        } else {
                            // Reached only after the document has passed validation, so this
                            // message always refers to the other two fields.
                            errorMsg = "Por favor completa también el Alta IAE/Autónomos y la Póliza RC."
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 50.dp)
                        .testTag("btn_submit_pro_kyc"),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text("Enviar documentación")
                }
                
                Spacer(Modifier.height(6.dp))
                // Performs the same dismissal as the close icon and discards any unsent edits. The
                // field state lives only in this composition.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.CenterHorizontally)
                ) {
                    Text("Cancelar")
                }
            }
        }
    }
}
