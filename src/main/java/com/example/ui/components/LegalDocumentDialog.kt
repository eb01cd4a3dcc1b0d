/*
 * Shows a wide dialog with either the privacy policy or the terms of use, chosen by the document
 * type, and fills the Spanish section texts with values from a LegalCompanyConfig. The composable
 * first works out the title, subtitle and web address. It then lays out a fixed header, a
 * scrolling body of numbered sections built with LegalSectionBlock, and two full-width buttons at
 * the bottom. The web button opens the derived address through PlatformActionHelper. The close
 * icon, the close button and any dismiss request from the Dialog all call the same onDismiss
 * callback, so the caller decides when the dialog leaves the composition.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Gavel
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PrivacyTip
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Button
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.example.util.AppShareManager
import com.example.util.LegalCompanyConfig
import com.example.util.PlatformActionHelper

/**
 * Scrollable Material 3 dialog showing the company's legal documents
 * (Terms of Use, Privacy Policy) in Spanish.
 *
 * - All buttons have a minimum touch target height of 48 DP.
 * - Offers a button to open the web version of the document in the device's browser.
 */
@Composable
fun LegalDocumentDialog(
    documentType: LegalDocumentType,
    legalConfig: LegalCompanyConfig = LegalCompanyConfig(),
    onDismiss: () -> Unit
) {
    // The context is captured during composition so the web button's click lambda, which runs
    // later outside composition, can use it to start the browser activity.
    val context = LocalContext.current
    // Only PRIVACY_POLICY selects the privacy content; every other document type falls through to
    // the terms branch for the title, subtitle, URL, icon and sections.
    val isPrivacy = documentType == LegalDocumentType.PRIVACY_POLICY

    val title = if (isPrivacy) "Política de Privacidad (RGPD)" else "Términos y Condiciones de Uso"
    // The privacy subtitle is fixed text, while the terms subtitle changes with
    // legalConfig.companyName.
    val subtitle = if (isPrivacy) {
        "Reglamento (UE) 2016/679 • LOPDGDD 3/2018 • Google Play Data Safety"
    } else {
        "Condiciones Generales ${legalConfig.companyName}"
    }

    // The address comes from the config passed in, or from a fresh LegalCompanyConfig() when the
    // caller gives none. If normalizeAndValidateUrl returns null, the default config's URL is used
    // as it stands, without a second pass through the normalizer. The result feeds both the button
    // label and the intent.
    val rawWebUrl = if (isPrivacy) legalConfig.privacyPolicyUrl else legalConfig.termsOfUseUrl
    // Fall back to the default config's URL when the configured one is invalid
    val effectiveWebUrl = (AppShareManager.normalizeAndValidateUrl(rawWebUrl)
        ?: if (isPrivacy) LegalCompanyConfig().privacyPolicyUrl else LegalCompanyConfig().termsOfUseUrl)

    // usePlatformDefaultWidth = false removes the platform's default dialog width, so the Surface
    // below sizes itself from the window width instead.
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false
        )
    ) {
        // The width is 94% of the available width, for example 376dp in a 400dp window. The
        // vertical padding comes before the clip, so it stays outside the rounded 22dp card. The
        // test tag is the lowercased enum name, so PRIVACY_POLICY gives
        // dialog_legal_privacy_policy.
        Surface(
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .widthIn(max = 560.dp)
                .padding(vertical = 20.dp)
                .clip(RoundedCornerShape(22.dp))
                .testTag("dialog_legal_${documentType.name.lowercase()}"),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp
        ) {
            // The children stack in a fixed order: header, divider, scrolling body, web button,
            // close button, all inside 20dp of padding.
            Column(modifier = Modifier.fillMaxWidth().padding(20.dp)) {
                // Dialog header
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    // The icon has no content description because the title text beside it carries
                    // the meaning.
                    Icon(
                        if (isPrivacy) Icons.Filled.PrivacyTip else Icons.Filled.Gavel,
                        contentDescription = null,
                        modifier = Modifier.size(26.dp),
                        tint = com.example.ui.theme.soluBlue
                    )
                    Spacer(Modifier.width(10.dp))
                    // weight(1f) gives the title column whatever width the row has left after the
                    // icon, the spacer and the 48dp close button. Long titles therefore wrap
                    // instead of pushing the close button out of the row.
                    Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                        Text(
                            title,
                            color = com.example.ui.theme.soluNavy,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium
                        )
                        Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
                    }
                    // The close icon button is fixed at 48dp, the same minimum touch target the
                    // bottom buttons get through heightIn.
                    IconButton(
                        onClick = onDismiss,
                        modifier = Modifier.size(48.dp)
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = "Cerrar documento")
                    }
                }
                Spacer(modifier = Modifier.height(10.dp))
                HorizontalDivider()
                Spacer(modifier = Modifier.height(12.dp))

                // weight(1f) makes the parent Column measure the header and the buttons first and
                // give this scrolling body only the height that remains. The buttons stay on
                // screen while long section text scrolls. rememberScrollState keeps the scroll
                // position across recompositions.
                Column(
                    modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                ) {
                    if (isPrivacy) {
                        // The privacy sections put legalConfig fields straight into the text, so a
                        // different config changes the displayed wording without any change here.
                        LegalSectionBlock(
                            "1. Responsable del Tratamiento",
                            "${legalConfig.companyName} (NIF/CIF ${legalConfig.taxId}), con domicilio operativo en ${legalConfig.domicile}. Contacto del Delegado de Protección de Datos: ${legalConfig.dpoEmail}."
                        )
                        LegalSectionBlock(
                            "2. Datos Tratados y Finalidad",
                            "Tratamos nombre, correo, teléfono, dirección de intervención, presupuestos y comunicaciones estrictamente para gestionar avisos de reparación, emitir facturas (RD 1619/2012) y garantizar la seguridad mediante PIN de llegada y depósito en garantía."
                        )
                        LegalSectionBlock(
                            "3. Almacenamiento Local, Nube y Terceros",
                            "Tus registros se protegen mediante conexión segura cifrada y almacenamiento protegido en Firebase Firestore (UE/EE.UU. bajo cláusulas contractuales tipo) con acceso privado restringido a cada usuario autenticado."
                        )
                        LegalSectionBlock(
                            "4. Ubicación, Cámara y Notificaciones",
                            "La ubicación GPS solo se solicita para mostrar técnicos cercanos en el Radar. La selección de fotos usa el selector seguro del sistema sin acceso amplio a tu galería. Las notificaciones informan sobre llegadas, emergencias SOS 24h y respuestas de administración."
                        )
                        LegalSectionBlock(
                            "5. Tus Derechos de Privacidad",
                            "Puedes exportar todos tus datos en un archivo portátil o solicitar tu supresión/anonimización (Art. 17 RGPD) desde Ajustes > Protección de Datos & RGPD o escribiendo a ${legalConfig.dpoEmail}. Soporte: ${legalConfig.supportEmail}."
                        )
                    } else {
                        // The terms sections fill in only companyName and supportEmail. The
                        // monthly fee, the warranty period and the PIN length are written into the
                        // strings themselves and must be edited here if they change.
                        LegalSectionBlock(
                            "1. Modelo de Plataforma (0% Comisiones)",
                            "${legalConfig.companyName} conecta a particulares y comunidades con profesionales verificados del hogar. El uso para clientes es 100% gratuito. Los profesionales abonan una tarifa plana única de 10€/mes (con 1 mes inicial gratuito) sin comisiones por servicio."
                        )
                        LegalSectionBlock(
                            "2. Presupuestos, Firma Digital y Pago Protegido",
                            "La aceptación mediante firma digital vincula las condiciones económicas del presupuesto. Cuando el pago se realiza mediante depósito en garantía, el dinero permanece protegido hasta que el cliente confirma la finalización."
                        )
                        LegalSectionBlock(
                            "3. Garantía Legal (RD 58/1988)",
                            "Todas las reparaciones completadas y facturadas a través de SOLUHOGAR disfrutan de cobertura de garantía legal de 6 meses sobre mano de obra y repuestos instalados."
                        )
                        LegalSectionBlock(
                            "4. Seguridad en Domicilio",
                            "Cada trabajo aceptado genera un PIN de 4 dígitos compartido entre cliente y profesional para verificar la identidad antes de acceder al inmueble."
                        )
                        LegalSectionBlock(
                            "5. Mediación y Uso Responsable",
                            "Ante discrepancias en trabajos con pago protegido en garantía, la Dirección de ${legalConfig.companyName} actuará como mediador conforme a las evidencias fotográficas de fin de obra. Consultas: ${legalConfig.supportEmail}."
                        )
                    }
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Open web URL button with minimum 48.dp touch target
                val webUrlShape = RoundedCornerShape(10.dp)
                // A click builds an ACTION_VIEW intent from effectiveWebUrl and hands it to
                // PlatformActionHelper.safeStartActivity with a Spanish fallback message. The test
                // tag lets UI tests find the button.
                OutlinedButton(
                    onClick = {
                        val webviewIntent = Intent(Intent.ACTION_VIEW, Uri.parse(effectiveWebUrl))
                        PlatformActionHelper.safeStartActivity(
                            context = context,
                            intent = webviewIntent,
                            fallbackToast = "No se pudo abrir el navegador en este dispositivo."
                        )
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp)
                        .testTag("btn_open_legal_web_url"),
                    shape = webUrlShape
                ) {
                    Icon(
                        Icons.Filled.OpenInBrowser,
                        contentDescription = null,
                        modifier = Modifier.size(16.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    // The label shows the full effective URL. A long address makes the button grow
                    // taller, because heightIn sets only a 48dp minimum, not a fixed height.
                    Text(
                        "Ver en web oficial ($effectiveWebUrl)",
                        fontWeight = FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.labelMedium
                    )
                }

                Spacer(modifier = Modifier.height(10.dp))

                // Close modal button with minimum 48.dp touch target
                val btnShape = RoundedCornerShape(10.dp)
                // This button and the header's close icon both call onDismiss, giving two explicit
                // ways to close besides the Dialog's own dismiss request.
                Button(
                    onClick = onDismiss,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 48.dp),
                    shape = btnShape,
                    colors = ButtonDefaults.buttonColors(containerColor = com.example.ui.theme.soluNavy)
                ) {
                    Text("Cerrar Documento", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/**
 * Emits a heading, the body and spacing straight into the caller's layout with no container of its
 * own, so it relies on being called inside a Column to stack vertically. The trailing 12dp spacer
 * separates each block from the next section.
 */
@Composable
private fun LegalSectionBlock(heading: String, body: String) {
    Text(heading, color = com.example.ui.theme.soluNavy, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
    Spacer(modifier = Modifier.height(4.dp))
    Text(body, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    Spacer(modifier = Modifier.height(12.dp))
}
