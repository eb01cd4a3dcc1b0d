/*
 * The app update dialog: the installed version, the release the automatic check found (with its
 * one-tap installer and progress), a manual check against Firestore or a typed manifest URL, the
 * download with SHA-256 verification and preflight, a locally picked .apk or .zip, the install,
 * the fix for the last problem found, and the installer packed as .zip to share. The work runs in
 * the component functions beside this file (runAppUpdateCheck, runAppUpdateDownload,
 * installAppUpdate, inspectPickedPackage, packageInstallerAsZip, shareInstallerZip) against the
 * state holders declared here. A director session also gets the form that publishes a release to
 * the cloud, which every device's automatic check then detects.
 */
package com.example.ui.components

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.example.ui.MainViewModel
import com.example.ui.theme.soluBlue
import com.example.ui.theme.soluNavy
import com.example.util.AppUpdateManager
import com.example.util.PlatformActionHelper
import com.example.util.RemoteAppReleaseInfo
import com.example.util.UpdateFixAction
import com.example.util.UpdateInstallIssue
import com.example.util.UpdatePreflightReport
import com.example.util.copyContentUriToUpdateCache
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Most state lives in MutableState holders remembered here and passed by reference to the update
 * functions. Those functions write them, and the dialog recomposes to show progress, messages and
 * buttons. The automatic-update values come from the view model instead.
 */
@Composable
fun AppUpdateDialog(
    viewModel: MainViewModel,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // Coroutines launched from this scope are cancelled when the dialog leaves composition,
    // including a running check, download or install started here.
    val scope = rememberCoroutineScope()
    val account by viewModel.currentAccount.collectAsState()
    val availableUpdate by viewModel.availableAppUpdate.collectAsState()
    val isAutoUpdating by viewModel.isAutoUpdating.collectAsState()
    val autoProgress by viewModel.autoUpdateProgress.collectAsState()
    val autoStatus by viewModel.autoUpdateStatusMessage.collectAsState()
    val autoInstallEnabled by viewModel.autoInstallUpdatesEnabled.collectAsState()
    val savedManifestUrl by viewModel.customUpdateManifestUrl.collectAsState()

    // The state holders the update components read and write.
    val isCheckingRemote = remember { mutableStateOf(false) }
    // These holders are remembered but not saved, so closing the dialog resets them. A staged file
    // or report is lost from the dialog even if the file remains in the cache.
    val isErrorState = remember { mutableStateOf(false) }
    val installStatusMessage = remember { mutableStateOf<String?>(null) }
    // The manifest URL input is seeded once from the saved value at first composition, with null
    // becoming empty. It is only passed to the view model's saver through the check below.
    val customUrlInput = remember { mutableStateOf(savedManifestUrl.orEmpty()) }
    val remoteRelease = remember { mutableStateOf<RemoteAppReleaseInfo?>(null) }
    // The switch's local copy is seeded once from the stored preference, and each toggle updates
    // both so they stay in step.
    val autoInstallOnDetect = remember { mutableStateOf(autoInstallEnabled) }
    // The installed version, Android release and free storage are read once when the dialog is
    // created. runAppUpdateCheck also receives this holder.
    val installedInfo = remember { mutableStateOf(AppUpdateManager.getInstalledVersionInfo(context)) }
    val lastErrorIssue = remember { mutableStateOf<UpdateInstallIssue?>(null) }
    val isDownloading = remember { mutableStateOf(false) }
    // The download progress is a float holder read by the progress bar, which draws it as a
    // fraction from 0f to 1f.
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    // A non-null staged file makes the install button appear, and it changes what the share button
    // does.
    val stagedApkFile = remember { mutableStateOf<File?>(null) }
    val preflightReport = remember { mutableStateOf<UpdatePreflightReport?>(null) }
    val isInstalling = remember { mutableStateOf(false) }

    // A picked .apk or .zip is copied into the update cache, resolved to an APK and inspected,
    // off the main thread.
    val pickPackage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) scope.launch {
            // A null uri, from a cancelled picker, does nothing. Otherwise the copy runs on the IO
            // dispatcher and its Result decides which branch runs.
            withContext(Dispatchers.IO) { copyContentUriToUpdateCache(context, uri) }
                .onSuccess { apk ->
                    stagedApkFile.value = apk
                    // Inspection also runs on IO, after the copy has produced the APK file.
                    val report = withContext(Dispatchers.IO) { inspectPickedPackage(context, apk) }
                    preflightReport.value = report
                    // The error flag mirrors the report: a package that cannot install now shows
                    // the status in red along with its issue cards.
                    isErrorState.value = !report.canInstallNow
                    installStatusMessage.value = if (report.canInstallNow) {
                        "Paquete local verificado. Pulsa 'Instalar Actualización'."
                    } else {
                        "El paquete seleccionado tiene problemas que puedes corregir abajo."
                    }
                }
                .onFailure {
                    // A failed copy leaves any earlier staged file and report in place. It shows
                    // the exception's localized message, or a fixed text when that is null.
                    isErrorState.value = true
                    installStatusMessage.value = it.localizedMessage ?: "No se pudo leer el archivo seleccionado."
                }
        }
    }

    // Maps each issue's fixAction to a settings screen or a cache reset. It is shared by every
    // issue card in the dialog.
    val runFix: (UpdateInstallIssue) -> Unit = { issue ->
        when (issue.fixAction) {
            // Opens this app's "install unknown apps" settings page, addressed by its package:
            // URI.
            UpdateFixAction.OPEN_UNKNOWN_SOURCES_SETTINGS -> PlatformActionHelper.safeStartActivity(
                context,
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
                "No se pudieron abrir los ajustes de instalación."
            )
            // Both actions clear the update cache and reset the staged file, the report, the last
            // issue and the error flag together. This removes the install button and every issue
            // card, so the user starts again from a download or a pick.
            UpdateFixAction.CLEAN_CACHE_STORAGE, UpdateFixAction.REDOWNLOAD_OR_PICK_APK -> {
                AppUpdateManager.cleanUpdateCache(context)
                stagedApkFile.value = null
                preflightReport.value = null
                lastErrorIssue.value = null
                isErrorState.value = false
                installStatusMessage.value = "Caché de actualizaciones limpiada. Descarga o selecciona el paquete de nuevo."
            }
            // A different signature or an older version only installs after removing the app.
            UpdateFixAction.RECOVER_SIGNATURE_CONFLICT, UpdateFixAction.ALLOW_DOWNGRADE_CLEAN_REINSTALL -> PlatformActionHelper.safeStartActivity(
                context,
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${context.packageName}")),
                "No se pudieron abrir los ajustes de la aplicación."
            )
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        modifier = Modifier.testTag("dialog_app_update"),
        title = { Text("Actualizaciones App (APK)", fontWeight = FontWeight.Bold, color = soluNavy) },
        text = {
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The version line uses the info read when the dialog opened.
                val installed = installedInfo.value
                Text(
                    "Versión instalada: v${installed.versionName} (build ${installed.versionCode}) • Android ${installed.androidReleaseName} • ${installed.freeStorageMb} MB libres",
                    style = MaterialTheme.typography.bodySmall
                )

                // The release the automatic check published.
                availableUpdate?.let { release ->
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFE0F2FE)),
                        border = BorderStroke(1.dp, soluBlue)
                    ) {
                        // This card shows only while the view model holds an available release,
                        // and "Más tarde" asks the view model to dismiss it.
                        Column(modifier = Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Nueva versión v${release.versionName} disponible", fontWeight = FontWeight.Bold)
                            Text(release.releaseNotes, style = MaterialTheme.typography.bodySmall)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                // The one-tap installer is disabled while isAutoUpdating is true,
                                // so it cannot start twice. Its progress and status come back
                                // through the view model's flows shown below.
                                Button(
                                    onClick = { viewModel.runAutomaticUpdateInstaller(context, release) },
                                    enabled = !isAutoUpdating,
                                    modifier = Modifier.testTag("btn_update_install_available"),
                                    colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                                ) { Text("Instalar ahora") }
                                TextButton(onClick = { viewModel.dismissAvailableAppUpdate() }) { Text("Más tarde") }
                            }
                        }
                    }
                }
                if (isAutoUpdating) {
                    // The automatic installer's progress is read lazily through the lambda, so
                    // only the bar redraws as it changes.
                    LinearProgressIndicator(progress = { autoProgress }, modifier = Modifier.fillMaxWidth())
                }
                autoStatus?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = soluBlue) }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Instalar automáticamente al detectar", modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                    // Toggling updates the local switch state and persists the preference in the
                    // view model in the same step.
                    Switch(
                        checked = autoInstallOnDetect.value,
                        onCheckedChange = {
                            autoInstallOnDetect.value = it
                            viewModel.setAutoInstallUpdatesEnabled(it)
                        },
                        modifier = Modifier.testTag("switch_auto_install_updates")
                    )
                }
                // The typed URL is not saved here. runAppUpdateCheck receives both the input
                // holder and the view model's setter.
                OutlinedTextField(
                    value = customUrlInput.value,
                    onValueChange = { customUrlInput.value = it },
                    modifier = Modifier.fillMaxWidth().testTag("input_update_manifest_url"),
                    label = { Text("URL de manifiesto (opcional)") },
                    singleLine = true
                )
                // The check runs in the dialog's scope with every holder, so it can set the found
                // release, messages, errors and progress. The button is disabled while
                // isCheckingRemote is true.
                Button(
                    onClick = {
                        scope.launch {
                            runAppUpdateCheck(
                                onSaveManifestUrl = viewModel::setCustomUpdateManifestUrl,
                                context = context,
                                isCheckingRemote = isCheckingRemote,
                                isErrorState = isErrorState,
                                installStatusMessage = installStatusMessage,
                                customUrlInput = customUrlInput,
                                remoteRelease = remoteRelease,
                                autoInstallOnDetect = autoInstallOnDetect,
                                installedInfo = installedInfo,
                                lastErrorIssue = lastErrorIssue,
                                isDownloading = isDownloading,
                                downloadProgress = downloadProgress,
                                stagedApkFile = stagedApkFile,
                                preflightReport = preflightReport,
                                isInstalling = isInstalling
                            )
                        }
                    },
                    enabled = !isCheckingRemote.value,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 44.dp).testTag("btn_update_check"),
                    colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
                ) { Text(if (isCheckingRemote.value) "Buscando..." else "Buscar actualizaciones") }

                // A release found by the manual check is shown here, separately from the one the
                // automatic check published.
                remoteRelease.value?.let { release ->
                    Text("v${release.versionName} (build ${release.versionCode}) • ${release.sourceLabel}", fontWeight = FontWeight.Bold)
                    if (release.releaseNotes.isNotBlank()) Text(release.releaseNotes, style = MaterialTheme.typography.bodySmall)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The download writes its progress, the staged file, the preflight report
                        // and any error into the holders. It is disabled while isDownloading is
                        // true.
                        OutlinedButton(
                            onClick = {
                                scope.launch {
                                    runAppUpdateDownload(
                                        context = context,
                                        release = release,
                                        isDownloading = isDownloading,
                                        isErrorState = isErrorState,
                                        lastErrorIssue = lastErrorIssue,
                                        downloadProgress = downloadProgress,
                                        stagedApkFile = stagedApkFile,
                                        preflightReport = preflightReport,
                                        installStatusMessage = installStatusMessage
                                    )
                                }
                            },
                            enabled = !isDownloading.value,
                            modifier = Modifier.testTag("btn_update_download")
                        ) { Text("Descargar y verificar") }
                        // Only a FallbackViewLaunched outcome writes its message to the status
                        // line; other outcomes leave it unchanged.
                        TextButton(onClick = {
                            val outcome = AppUpdateManager.openDownloadInBrowser(context, release.downloadUrl)
                            if (outcome is com.example.util.UpdateInstallResult.FallbackViewLaunched) {
                                installStatusMessage.value = outcome.message
                            }
                        }) { Text("Navegador") }
                    }
                }
                if (isDownloading.value) {
                    LinearProgressIndicator(progress = { downloadProgress.floatValue }, modifier = Modifier.fillMaxWidth())
                }
                // The picker asks for any MIME type, so both .apk and .zip files can be chosen.
                // Which file is usable is decided after the copy into the cache.
                OutlinedButton(
                    onClick = { pickPackage.launch("*/*") },
                    modifier = Modifier.fillMaxWidth().testTag("btn_update_pick_file")
                ) { Text("Seleccionar archivo .apk o .zip") }

                // The package line formats sizeMb to one decimal in the default locale. For
                // example, 12.345 shows as "12.3", or "12,3" where the comma is the decimal
                // separator.
                preflightReport.value?.let { report ->
                    report.apkInfo?.let { info ->
                        Text(
                            "Paquete: ${info.packageName} v${info.versionName} (build ${info.versionCode}) • ${"%.1f".format(info.sizeMb)} MB",
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                    // Every issue in the report gets its own card, and each card's fix runs
                    // through runFix.
                    report.issues.forEach { issue -> UpdateIssueCard(issue, runFix) }
                }
                // The last install or download error gets a card of its own, so it can show
                // alongside the report's issue cards.
                lastErrorIssue.value?.let { issue -> UpdateIssueCard(issue, runFix) }

                // Install needs a staged file and a report that allows installing now. The `==
                // true` comparison treats a missing report as not allowed, and the button is also
                // disabled while an install runs.
                stagedApkFile.value?.let { apk ->
                    Button(
                        onClick = {
                            scope.launch {
                                installAppUpdate(
                                    context = context,
                                    apkFile = apk,
                                    isInstalling = isInstalling,
                                    isErrorState = isErrorState,
                                    lastErrorIssue = lastErrorIssue,
                                    installStatusMessage = installStatusMessage,
                                    remoteRelease = remoteRelease
                                )
                            }
                        },
                        enabled = !isInstalling.value && preflightReport.value?.canInstallNow == true,
                        modifier = Modifier.fillMaxWidth().testTag("btn_update_install"),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF047857))
                    ) { Text("Instalar Actualización") }
                }
                OutlinedButton(
                    onClick = {
                        scope.launch {
                            // With a staged package its result shows here; otherwise the
                            // installed app is packed and the result comes as a toast.
                            if (stagedApkFile.value != null) {
                                packageInstallerAsZip(context, isErrorState, installStatusMessage, stagedApkFile)
                            } else {
                                shareInstallerZip(context)
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth().testTag("btn_update_share_zip")
                ) { Text("Compartir instalador (.zip)") }

                // The status text is red while isErrorState is true and green otherwise. It always
                // shows the most recent message any step wrote.
                installStatusMessage.value?.let { msg ->
                    Text(
                        msg,
                        modifier = Modifier.testTag("text_update_status"),
                        style = MaterialTheme.typography.bodySmall,
                        color = if (isErrorState.value) Color(0xFFDC2626) else Color(0xFF047857)
                    )
                }

                // The publishing form appears only when the view model recognises the current
                // account as a director session.
                if (viewModel.isDirectorAdminSession(account)) {
                    HorizontalDivider()
                    PublishReleaseForm(viewModel)
                }
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) { Text("Cerrar", color = soluNavy) }
        }
    )
}

/**
 * Blocking issues get a red card and non-blocking ones amber. The fix button's label comes from
 * the issue, and tapping it hands the whole issue to onFix.
 */
@Composable
private fun UpdateIssueCard(issue: UpdateInstallIssue, onFix: (UpdateInstallIssue) -> Unit) {
    Card(
        colors = CardDefaults.cardColors(containerColor = if (issue.isBlocking) Color(0xFFFEE2E2) else Color(0xFFFEF3C7))
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Text(issue.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
            Text(issue.explanation, style = MaterialTheme.typography.labelSmall)
            TextButton(onClick = { onFix(issue) }) { Text(issue.autoFixLabel) }
        }
    }
}

/** Director only: publishes the release document that every device's automatic check reads. */
@Composable
private fun PublishReleaseForm(viewModel: MainViewModel) {
    // The form's fields are remembered only while the dialog is open, and publishing does not
    // clear them.
    var versionCode by remember { mutableStateOf("") }
    var versionName by remember { mutableStateOf("") }
    var downloadUrl by remember { mutableStateOf("") }
    var notes by remember { mutableStateOf("") }
    var sha256 by remember { mutableStateOf("") }
    var mandatory by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<String?>(null) }

    Text("Publicar versión en la nube (Dirección)", fontWeight = FontWeight.Bold, color = soluNavy)
    // Non-digits are dropped as they are typed or pasted. For example, "12a3" becomes "123" and
    // "1.2" becomes "12".
    OutlinedTextField(
        value = versionCode,
        onValueChange = { versionCode = it.filter(Char::isDigit) },
        modifier = Modifier.fillMaxWidth().testTag("input_release_version_code"),
        label = { Text("Código de versión") },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true
    )
    OutlinedTextField(versionName, { versionName = it }, Modifier.fillMaxWidth().testTag("input_release_version_name"), label = { Text("Nombre de versión") }, singleLine = true)
    // The download URL is sent as typed, while the version name, notes and SHA-256 are trimmed
    // before publishing.
    OutlinedTextField(downloadUrl, { downloadUrl = it }, Modifier.fillMaxWidth().testTag("input_release_url"), label = { Text("URL HTTPS de descarga") }, singleLine = true)
    OutlinedTextField(notes, { notes = it }, Modifier.fillMaxWidth().testTag("input_release_notes"), label = { Text("Notas de la versión") })
    OutlinedTextField(sha256, { sha256 = it }, Modifier.fillMaxWidth(), label = { Text("SHA-256 (opcional)") }, singleLine = true)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = mandatory, onCheckedChange = { mandatory = it })
        Text("Actualización obligatoria", style = MaterialTheme.typography.bodySmall)
    }
    // An empty code, or one too large for a Long such as "99999999999999999999", makes
    // toLongOrNull return null. The publish call then receives 0. The callback's success flag is
    // ignored, and only its message is shown below.
    Button(
        onClick = {
            viewModel.publishAppReleaseToCloud(
                versionCode = versionCode.toLongOrNull() ?: 0L,
                versionName = versionName.trim(),
                downloadUrl = downloadUrl,
                releaseNotes = notes.trim(),
                sha256 = sha256.trim(),
                mandatory = mandatory
            ) { _, msg -> result = msg }
        },
        modifier = Modifier.fillMaxWidth().testTag("btn_release_publish"),
        colors = ButtonDefaults.buttonColors(containerColor = soluNavy)
    ) { Text("Publicar versión") }
    // The last publish message stays until the next publish replaces it.
    result?.let { Text(it, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("text_release_result")) }
}
