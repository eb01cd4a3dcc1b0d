/*
 * Holds fixed pieces of a dialog's Compose UI as lambdas created once in a singleton object:
 * icons, labels, and icon-plus-text contents for buttons. Because each lambda exists only once per
 * process, a caller passing these vals into composable slots hands over the same instance on every
 * recomposition, so Compose can treat that parameter as unchanged. No lambda takes arguments.
 * Apart from one row that reads the theme's typography, everything drawn is fixed text, icons,
 * sizes and colours. Lambdas typed RowScope.() -> Unit fit row-shaped slots such as a Material 3
 * Button's content, while the plain ones fit icon or label slots.
 */
package com.example.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BookmarkAdded
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.FolderZip
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Shop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluGreen
import com.example.ui.theme.SoluNavy

/**
 * Being internal limits use to this module, and as an object it is initialised on first access.
 */
internal object ShareAppQrDialogSingletons {
    /**
     * Only this icon has a content description, because it has no text label beside it. The other
     * icons pass null as decorative, so accessibility services read the adjacent text instead.
     */
    val closeIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar generador QR")
    }

    /**
     * This label and the icon below form a pair. The same pattern repeats for Google Play and the
     * manual link, with 12 sp SemiBold labels and 16 dp icons.
     */
    val webDownloadLabelLambda: @Composable () -> Unit = {
        Text("Web de Descarga", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
    }

    val languageIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Language, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    val googlePlayLabelLambda: @Composable () -> Unit = {
        Text("Google Play", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
    }

    val shopIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Shop, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    val manualLinkLabelLambda: @Composable () -> Unit = {
        Text("Enlace Manual", fontWeight = FontWeight.SemiBold, fontSize = 12.sp)
    }

    val linkIconLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Link, contentDescription = null, modifier = Modifier.size(16.dp))
    }

    /**
     * The RowScope receiver lets this be passed directly as row-style button content. Centred text
     * keeps wrapped lines aligned when the label does not fit on one line.
     */
    val sampleUrlButtonLabelLambda: @Composable RowScope.() -> Unit = {
        Text(
            "✨ Cargar URL de descarga ejemplo",
            color = SoluBlue,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Shows the address only as text; this lambda does not open or load it.
     */
    val siteUrlLabelLambda: @Composable () -> Unit = {
        Text("https://www.casaplus.example/")
    }

    /**
     * The icon, 6 dp gap and text sit side by side because the enclosing row lays them out
     * horizontally. The icon tint and text colour share SoluNavy so they match.
     */
    val saveOfficialButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.BookmarkAdded, contentDescription = null, modifier = Modifier.size(18.dp), tint = SoluNavy)
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            "Guardar como Web Oficial de Descarga",
            color = SoluNavy,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }

    /**
     * Unlike the button contents, this builds its own Row, so it works in a slot that has no row
     * scope. The 10 dp padding surrounds the whole row.
     */
    val idealDescriptionRowLambda: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(Icons.Default.CheckCircle, contentDescription = null, modifier = Modifier.size(18.dp), tint = SoluGreen)
            Spacer(modifier = Modifier.width(8.dp))
            // The Row measures this text after the 18 dp icon and 8 dp gap, so it wraps within the
            // remaining width. Its style follows whichever MaterialTheme wraps the caller.
            Text(
                "Ideal para difundir CASAPLUS entre clientes y profesionales con tu página web de descarga antes de su incorporación a Google Play.",
                color = Color(0xFF166534),
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * Uses an 18 dp icon and 8 dp gap, larger than the 16 dp and 6 dp of the two compact buttons
     * below. Its colours come from the enclosing component.
     */
    val shareCardButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(modifier = Modifier.width(8.dp))
        Text("Compartir Tarjeta QR (Imagen PNG)", fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }

    /**
     * Reuses the generic Share icon rather than a separate one.
     */
    val whatsappButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("WhatsApp", fontWeight = FontWeight.Bold, fontSize = 12.5.sp, textAlign = TextAlign.Center)
    }

    val copyLinkButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.ContentCopy, contentDescription = null, modifier = Modifier.size(16.dp))
        Spacer(modifier = Modifier.width(6.dp))
        Text("Copiar Enlace", fontWeight = FontWeight.Bold, fontSize = 12.5.sp, textAlign = TextAlign.Center)
    }

    /**
     * Matches the navy styling and 18 dp icon of saveOfficialButtonLambda.
     */
    val zipInstallerButtonLambda: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.FolderZip, contentDescription = null, modifier = Modifier.size(18.dp), tint = SoluNavy)
        Spacer(modifier = Modifier.width(6.dp))
        Text("Enviar Archivo Instalador en .ZIP", color = SoluNavy, fontSize = 12.5.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}
