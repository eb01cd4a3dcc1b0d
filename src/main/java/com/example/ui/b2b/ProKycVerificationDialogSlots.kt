/*
 * Holds fixed pieces of the KYC dialog's content as composable lambda values that read no state:
 * icons, field labels, placeholder examples and button bodies. Because each is a val on an object,
 * it is created once, and the same instance can be passed into a slot on every recomposition. The
 * plain () -> Unit lambdas fit label, placeholder and icon slots. The RowScope ones are button
 * content, where children are laid out horizontally.
 */
package com.example.ui.b2b

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.ui.theme.soluBlue

// Shared composable lambdas without captured state used by the KYC verification dialog.
internal object ProKycVerificationDialogSlots {
    /**
     * This is the only icon here with a content description, so screen readers announce it as
     * "Cerrar". The field icons below pass null and are treated as decorative.
     */
    internal val closeIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Close, contentDescription = "Cerrar")
    }

    /**
     * The trailing asterisk marks the field as required only in the label text; nothing here
     * enforces it.
     */
    internal val idDocumentLabel: @Composable () -> Unit = {
      Text("DNI / NIE / NIF / CIF / Pasaporte *")
    }

    internal val idDocumentPlaceholder: @Composable () -> Unit = {
      Text("Ej. 12345678Z, B12345674 o PAA123456")
    }

    internal val descriptionIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Description, contentDescription = null)
    }

    internal val iaeRegistrationPlaceholder: @Composable () -> Unit = {
      Text("Ej. ALTA-IAE-EPIGRAFE-504")
    }

    internal val iaeRegistrationLabel: @Composable () -> Unit = {
      Text("Alta IAE / Autónomos (RETA) *")
    }

    internal val securityIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Security, contentDescription = null)
    }

    internal val insurancePolicyLabel: @Composable () -> Unit = {
      Text("Póliza Seguro R.C. (Aseguradora) *")
    }

    internal val badgeIcon: @Composable () -> Unit = {
      Icon(imageVector = Icons.Default.Badge, contentDescription = null)
    }

    /**
     * Bold, centred text whose colour comes from the theme value soluBlue rather than from the
     * Material colour scheme.
     */
    internal val loadExampleButtonContent: @Composable RowScope.() -> Unit = {
      Text(
        text = "✨ Cargar ejemplo de acreditación KYC",
        color = soluBlue,
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
      )
    }

    internal val closeButtonContent: @Composable RowScope.() -> Unit = {
      Text("Cerrar")
    }

    /**
     * The icon is fixed at 18 dp, with an 8 dp spacer before the bold label, all placed in one row
     * by the RowScope receiver.
     */
    internal val submitDocumentsButtonContent: @Composable RowScope.() -> Unit = {
      Icon(
        modifier = Modifier.size(18.dp),
        imageVector = Icons.Default.UploadFile,
        contentDescription = null
      )
      Spacer(Modifier.width(8.dp))
      Text(
        text = "Enviar Documentación a Revisión",
        fontWeight = FontWeight.Bold,
        textAlign = TextAlign.Center
      )
    }
}
