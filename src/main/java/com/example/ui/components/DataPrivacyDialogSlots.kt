/*
 * Holds fixed Compose content blocks for a data privacy dialog: a close icon, the body of a
 * protection notice card, and the inner layouts of the export, erasure, policy, terms and
 * close-and-save buttons. Each block is a composable lambda kept in a val of an internal object,
 * so every caller reuses the same instance and nothing is rebuilt per call. The ColumnScope block
 * is meant to run inside a Column-based container such as a card. The RowScope blocks fill a Row
 * slot such as a button's content. Colors and type come from the current MaterialTheme, and no
 * state is shared between the blocks.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GppGood
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the data privacy dialog.
internal object DataPrivacyDialogSlots {

    // Close icon of the dialog header.
    internal val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar")
    }

    // Content of the data protection card.
    internal val dataProtectionCardContent: @Composable ColumnScope.() -> Unit = {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The shield icon is decorative: its null contentDescription makes accessibility
            // services skip it and read the text beside it instead. It is sized to 28dp and tinted
            // primary to match the heading.
            Icon(
                Icons.Default.GppGood,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.primary
            )
            // Stacks the heading above the body text. The Row's spacedBy(12.dp) puts 12dp between
            // the icon and this column, and the Row's 14dp padding surrounds both.
            Column {
                // The heading uses bold titleSmall in the primary color, which ties it visually to
                // the icon tint.
                Text(
                    "Tus datos están protegidos y bajo tu control",
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall
                )
                // The body uses bodySmall in onSurfaceVariant so it reads as secondary to the
                // heading. The long string wraps within the width left after the icon and its 12dp
                // gap.
                Text(
                    "DOMIVIDA aplica cifrado de extremo a extremo, almacenamiento blindado y anonimización según los más altos estándares europeos.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }

    // Content of the export data button.
    internal val exportDataButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Download, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Exportar Datos", textAlign = TextAlign.Center)
    }

    // Content of the right to be forgotten button.
    internal val eraseDataButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.DeleteForever, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(Modifier.width(6.dp))
        Text("Derecho Olvido", textAlign = TextAlign.Center)
    }

    // Content of the privacy policy button.
    internal val privacyPolicyButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Política de Privacidad",
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall
        )
    }

    // Content of the terms of use button.
    internal val termsOfUseButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            "Términos de Uso",
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.labelSmall
        )
    }

    // Content of the close and save button.
    internal val closeAndSaveButtonContent: @Composable RowScope.() -> Unit = {
        Text("Cerrar y Guardar Preferencias", textAlign = TextAlign.Center)
    }
}
