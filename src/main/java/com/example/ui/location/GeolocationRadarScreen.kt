/*
 * The client's Radar tab: professionals around the user's position. The centre comes from the GPS
 * (after the location permission), a typed postal code or a proximity preset; radius, category,
 * 24h and postal-code filters narrow the view model's prosInRadar. The professionals show on a
 * sonar drawn here or on a Google Maps page in a WebView (GoogleMapsRadarBridge passes marker taps
 * back), and always in the list below, grouped by postal code, with route, profile and quote
 * actions.
 */
package com.example.ui.location

import android.Manifest
import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.foundation.text.KeyboardOptions
import com.example.data.local.ProfessionalEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.model.ServiceCategory
import com.example.ui.MainViewModel
import com.example.ui.components.LifecycleObserverDisposable
import com.example.ui.localization.tr
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluNavy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads the view model's location, filter and result states and lays them out as one lazy column:
 * a header, postal-code and preset controls, filter chips, a map box, an optional
 * selected-professional card, then the grouped list. Each filter control writes straight back to
 * the view model. The screen reads results only through prosInRadar, groupedProsInRadar and
 * selectedMapPro, and never filters professionals itself. The only local state is the sonar/map
 * choice and the typed postal code. Taps from either map view go through selectMapPro, and the
 * cards' profile buttons go through selectProfessional.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GeolocationRadarScreen(viewModel: MainViewModel, modifier: Modifier = Modifier) {
    // Its members are handed over below as ready-made content and label lambdas, except
    // liveBadgeLabel and premiumVerifiedLegend, which are called directly as composables.
    val singletons = GeolocationRadarScreenSlots
    val context = LocalContext.current
    val location by viewModel.userLocation.collectAsState()
    val activePostalCode by viewModel.activeUserPostalCode.collectAsState()
    val isLocating by viewModel.isLocating.collectAsState()
    val statusMessage by viewModel.gpsStatusMessage.collectAsState()
    val radius by viewModel.radarRadiusKm.collectAsState()
    val category by viewModel.radarCategoryFilter.collectAsState()
    val emergencyOnly by viewModel.radarEmergencyOnly.collectAsState()
    val postalCodeFilter by viewModel.radarPostalCodeFilter.collectAsState()
    val postalCodes by viewModel.allRadarProPostalCodes.collectAsState()
    // pros feeds the sonar, the Google Maps page and both empty checks, while groups alone feeds
    // the list at the bottom.
    val pros by viewModel.prosInRadar.collectAsState()
    val groups by viewModel.groupedProsInRadar.collectAsState()
    val selectedPro by viewModel.selectedMapPro.collectAsState()
    // The list carries the job everywhere; the sonar is the default view because the map page
    // needs the network.
    var viewMode by rememberSaveable { mutableStateOf(RadarViewMode.RADAR_SONAR) }
    // Held with remember rather than rememberSaveable, so a half-typed code is lost on a
    // configuration change and the field starts again from activePostalCode.
    val cpInput = remember { mutableStateOf(activePostalCode) }
    // Whenever the view model's postal code changes, the field is reset to it and any unsubmitted
    // digits are overwritten.
    LaunchedEffect(activePostalCode) { cpInput.value = activePostalCode }

    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val granted = result.values.any { it }
        // A single grant is enough, so a coarse-only grant still counts as permission and still
        // triggers a refresh.
        viewModel.setGpsPermissionState(granted)
        if (granted) viewModel.refreshGpsLocation(context)
    }
    // When permission is already held, the fix is refreshed directly; otherwise both fine and
    // coarse are requested and the launcher callback above finishes the work.
    val onLocate = {
        if (LocationHelper.hasLocationPermission(context)) viewModel.refreshGpsLocation(context)
        else permissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
    }
    // The device's location state is read again whenever the screen resumes, such as on the way
    // back from the system's location settings.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keyed on lifecycleOwner, so a new owner disposes this effect and registers a fresh observer
    // on the new lifecycle.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event -> if (event == Lifecycle.Event.ON_RESUME) viewModel.syncDeviceLocationState(context) }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The returned object is the effect's dispose result and is built from the same owner and
        // observer that were just added.
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }
    // requestCategory is assigned first, so it already holds the professional's service category
    // when openCreateRequest runs.
    val onRequestQuote = { pro: ProfessionalEntity ->
        viewModel.requestCategory = pro.getServiceCategory()
        viewModel.openCreateRequest()
    }

    // Item keys must stay unique across the whole column, so each postal code may head only one
    // group and each professional id may appear only once among the "radar_" cards.
    LazyColumn(modifier = modifier.fillMaxSize().testTag("geolocation_radar_screen"), contentPadding = PaddingValues(bottom = 24.dp)) {
        // Centre of the radar: GPS, settings and the zone it stands on
        item {
            Column(modifier = Modifier.fillMaxWidth().background(SoluNavy).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("radar_title"), color = Color.White, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                    // The live badge shows only while the location comes from a live GPS fix.
                    if (location.isGpsLive) singletons.liveBadgeLabel()
                }
                // A blank postal code drops the suffix. For example, "Centro" with code "28001"
                // reads "📍 Centro • CP 28001", and with "" it reads just "📍 Centro".
                Text(
                    "📍 ${location.neighborhoodName}" + (activePostalCode.takeIf { it.isNotBlank() }?.let { " • CP $it" } ?: ""),
                    color = Color(0xFFBAE6FD),
                    style = MaterialTheme.typography.bodySmall
                )
                singletons.premiumVerifiedLegend()
                // Nothing is drawn while there is no status message.
                statusMessage?.let { Text(it, color = Color(0xFFFDE68A), style = MaterialTheme.typography.labelSmall) }
                Row(modifier = Modifier.padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The button is disabled while isLocating is true, so it cannot start another
                    // refresh until the current one reports back.
                    Button(onClick = onLocate, enabled = !isLocating, colors = ButtonDefaults.buttonColors(containerColor = SoluBlue), modifier = Modifier.testTag("btn_radar_gps")) {
                        Text(if (isLocating) "Localizando…" else "📡 Usar mi GPS")
                    }
                    // Opens the system location settings. On return, the ON_RESUME observer above
                    // re-reads the device state.
                    Surface(
                        modifier = Modifier.clickable { LocationHelper.openLocationSettings(context) },
                        shape = RoundedCornerShape(8.dp),
                        color = Color.White,
                        content = singletons.gpsSettingsButtonContent
                    )
                }
            }
        }

        // Postal-code centring and the proximity presets
        item {
            Column(modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Only digits are kept, up to five of them, so typing "28a01 9" leaves
                    // "28019".
                    OutlinedTextField(
                        value = cpInput.value,
                        onValueChange = { cpInput.value = it.filter(Char::isDigit).take(5) },
                        modifier = Modifier.weight(1f).testTag("input_radar_cp"),
                        placeholder = singletons.postalCodePlaceholder,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    Spacer(Modifier.width(8.dp))
                    // Submits the typed code and saves it to the account. The callback's first
                    // argument is ignored, and its message is always shown as a toast.
                    Button(
                        onClick = {
                            viewModel.applyUserPostalCodeForHyperlocal(cpInput.value, persistToAccount = true) { _, msg ->
                                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                            }
                        },
                        modifier = Modifier.testTag("btn_radar_center_cp"),
                        colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
                        content = singletons.centerPostalCodeButtonContent
                    )
                }
                LazyRow(modifier = Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Presets are keyed by id, so ids must be unique. Each item's click action is
                    // remembered per preset, so one ApplyPresetAction (built on the view model,
                    // the preset and the shared postal-code field) is reused across
                    // recompositions.
                    items(LocationHelper.proximityPresetExamples, key = { it.id }) { preset ->
                        val applyPreset = remember(preset) { ApplyPresetAction(viewModel, preset, cpInput) }
                        Surface(shape = RoundedCornerShape(10.dp), color = Color(0xFFF1F5F9)) {
                            Column(modifier = Modifier.padding(8.dp)) {
                                Text(preset.label, style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                                Surface(
                                    modifier = Modifier.padding(top = 4.dp).clickable(onClick = applyPreset).testTag("btn_preset_${preset.id}"),
                                    shape = RoundedCornerShape(8.dp),
                                    color = SoluBlue,
                                    content = singletons.viewExampleButtonContent
                                )
                            }
                        }
                    }
                }
            }
        }

        // Filters
        item {
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                // The radius is shown with one decimal in the default locale: 2.5 km reads "2.5",
                // or "2,5" in a locale with a comma decimal.
                Text("${tr("radar_radius")}: ${"%.1f".format(radius)} km", style = MaterialTheme.typography.labelMedium)
                // The slider spans 1 to 15 km and writes the view model's value on every drag
                // step, not only on release.
                Slider(value = radius.toFloat(), onValueChange = { viewModel.radarRadiusKm.value = it.toDouble() }, valueRange = 1f..15f)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first chip clears the category. Tapping a category that is already
                    // selected sets it again instead of clearing it.
                    FilterChip(selected = category == null, onClick = { viewModel.radarCategoryFilter.value = null }, label = singletons.allCategoriesChipLabel)
                    ServiceCategory.entries.forEach { cat ->
                        FilterChip(selected = category == cat, onClick = { viewModel.radarCategoryFilter.value = cat }, label = { Text(tr("cat_${cat.id}")) })
                    }
                    // Writes the negation of the current value, so the chip works as an on/off
                    // toggle.
                    FilterChip(selected = emergencyOnly, onClick = { viewModel.radarEmergencyOnly.value = !emergencyOnly }, label = singletons.only24hChipLabel)
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    FilterChip(selected = postalCodeFilter == null, onClick = { viewModel.setRadarPostalCodeFilter(null) }, label = singletons.allPostalCodesChipLabel)
                    // Blank codes get no chip. The chip whose code equals activePostalCode also
                    // carries the "your postal code" badge.
                    postalCodes.filter { it.isNotBlank() }.forEach { cp ->
                        FilterChip(
                            selected = postalCodeFilter == cp,
                            onClick = { viewModel.setRadarPostalCodeFilter(cp) },
                            label = { Text("CP $cp") },
                            trailingIcon = if (cp == activePostalCode) {
                                { Surface(shape = RoundedCornerShape(4.dp), color = SoluBlue, content = singletons.yourPostalCodeBadgeLabel) }
                            } else null
                        )
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Any mode other than GOOGLE_MAPS is labelled "Radar".
                    RadarViewMode.entries.forEach { mode ->
                        FilterChip(
                            selected = viewMode == mode,
                            onClick = { viewMode = mode },
                            label = { Text(if (mode == RadarViewMode.GOOGLE_MAPS) "Google Maps" else "Radar") }
                        )
                    }
                }
            }
        }

        // The map: sonar or Google Maps page, with the demo loader when it is empty
        item {
            // The box has a fixed 280 dp height. Both map views fill it, and the demo button is
            // laid over its bottom centre.
            Box(modifier = Modifier.fillMaxWidth().height(280.dp).padding(horizontal = 16.dp, vertical = 8.dp)) {
                if (viewMode == RadarViewMode.RADAR_SONAR) {
                    // Both views report a tapped professional through selectMapPro, which is what
                    // fills the selected card below.
                    RadarSonar(location, radius, pros, selectedPro) { viewModel.selectMapPro(it) }
                } else {
                    GoogleMapsRadarWebView(location, radius, pros) { viewModel.selectMapPro(it) }
                }
                // The demo loader shows only while the filtered result is empty, in either view
                // mode, with a label matching that mode.
                if (pros.isEmpty()) {
                    OutlinedButton(
                        onClick = { viewModel.loadDemoRegisteredProsInProximity() },
                        modifier = Modifier.align(Alignment.BottomCenter),
                        colors = ButtonDefaults.outlinedButtonColors(containerColor = Color.White),
                        content = if (viewMode == RadarViewMode.RADAR_SONAR) singletons.sonarSampleButtonContent else singletons.mapSampleButtonContent
                    )
                }
            }
        }

        // The professional picked on the map
        selectedPro?.let { pro ->
            item {
                // This card exists only while selectedMapPro is non-null, and it sits between the
                // map and the list.
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp).testTag("radar_selected_pro"), shape = RoundedCornerShape(12.dp)) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(pro.name, fontWeight = FontWeight.Bold)
                            Text(
                                "${LocationHelper.formatDistance(pro.distanceKm)} • ~${LocationHelper.estimateArrivalMinutes(pro.distanceKm)} min • ⭐ ${pro.rating}",
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        // Directions pass the professional's coordinates and name to
                        // openInGoogleMaps, the same call the list cards use.
                        IconButton(onClick = { openInGoogleMaps(context, pro.latitude, pro.longitude, pro.name) }, content = singletons.directionsIcon)
                        OutlinedButton(onClick = { viewModel.selectProfessional(pro) }, content = singletons.viewProfileButtonContent)
                    }
                }
            }
        }

        // The list, grouped by postal code, the user's own first
        if (pros.isEmpty()) {
            // Shortcuts for loosening the filters. The 24h chip writes the negation of its flag,
            // so it switches 24h off when it is on, but turns it on if it is off.
            item {
                Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
                    Text("No hay profesionales con estos filtros en ${"%.1f".format(radius)} km.", style = MaterialTheme.typography.bodyMedium)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FilterChip(selected = category == null, onClick = { viewModel.radarCategoryFilter.value = null }, label = singletons.noResultsCategoriesChipLabel)
                        FilterChip(selected = emergencyOnly, onClick = { viewModel.radarEmergencyOnly.value = !emergencyOnly }, label = singletons.noResults24hChipLabel)
                        FilterChip(selected = postalCodeFilter == null, onClick = { viewModel.setRadarPostalCodeFilter(null) }, label = singletons.noResultsPostalCodesChipLabel)
                    }
                }
            }
        }
        // Each group emits one header item followed by one item per professional, in the order the
        // groups arrive.
        groups.forEach { group ->
            item(key = "cp_${group.postalCode}") {
                Row(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // A blank code shows as "—": code "" with zone "Centro" and three items reads
                    // "CP — • Centro (3)".
                    Text(
                        "CP ${group.postalCode.ifBlank { "—" }} • ${group.zoneLabel} (${group.items.size})",
                        fontWeight = FontWeight.Bold,
                        color = SoluNavy,
                        style = MaterialTheme.typography.labelLarge
                    )
                    if (group.isUserPostalCode) {
                        Spacer(Modifier.width(6.dp))
                        Surface(shape = RoundedCornerShape(4.dp), color = SoluBlue, content = singletons.yourPostalCodeBadgeLabel)
                    }
                }
            }
            items(group.items, key = { "radar_${it.id}" }) { pro ->
                Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp).testTag("radar_pro_${pro.id}"), shape = RoundedCornerShape(12.dp)) {
                    Column(modifier = Modifier.padding(12.dp)) {
                        // The 24h marker is appended after two spaces only for professionals
                        // flagged emergency24h.
                        Text(pro.name + if (pro.emergency24h) "  ⚡24h" else "", fontWeight = FontWeight.Bold)
                        Text(
                            "${tr("cat_${pro.category}")} • ${LocationHelper.formatDistance(pro.distanceKm)} • ~${LocationHelper.estimateArrivalMinutes(pro.distanceKm)} min • ⭐ ${pro.rating}",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Row(modifier = Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            OutlinedButton(onClick = { openInGoogleMaps(context, pro.latitude, pro.longitude, pro.name) }, modifier = Modifier.weight(1f), content = singletons.directionsButtonContent)
                            OutlinedButton(onClick = { viewModel.selectProfessional(pro) }, modifier = Modifier.weight(1f), content = singletons.viewProfileButtonContent)
                            // Goes through onRequestQuote, so the category is set before the
                            // request is opened.
                            Button(
                                onClick = { onRequestQuote(pro) },
                                modifier = Modifier.weight(1f),
                                colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
                                content = singletons.requestQuoteButtonContent
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Sonar view: rings every quarter of the radius and one blip per professional at its true bearing
 * and distance; a tap selects the nearest blip.
 */
@Composable
private fun RadarSonar(
    center: UserLocation,
    radiusKm: Double,
    pros: List<ProfessionalEntity>,
    selected: ProfessionalEntity?,
    onSelect: (ProfessionalEntity) -> Unit
) {
    // Each professional is projected once per recomposition to an offset relative to the radius.
    // Drawing and hit-testing both scale these offsets by half the shorter side.
    val projections = pros.map { it to LocationHelper.projectLatLonToRadarOffset(center.latitude, center.longitude, it.latitude, it.longitude, radiusKm) }
    Canvas(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF0B1B33), RoundedCornerShape(16.dp))
            .testTag("radar_sonar")
            .pointerInput(projections) {
                // pointerInput is keyed on projections, so this detector restarts with the new
                // list whenever it changes. Without the key, it would keep the list it first
                // captured.
                detectTapGestures { tap ->
                    val r = size.width.coerceAtMost(size.height) / 2f
                    // This matches the drawing's size.minDimension / 2: a 600×400 px canvas gives
                    // r = 200 and a centre at (300, 200).
                    val c = Offset(size.width / 2f, size.height / 2f)
                    // Blips are rebuilt exactly as they are drawn. With r = 200, normalizedX 0.5
                    // and normalizedY -0.25 land at (400, 150).
                    val blips = projections.map { (pro, p) -> pro to Offset(c.x + p.normalizedX * r, c.y + p.normalizedY * r) }
                    // The nearest blip wins only within 48 px. A tap at (410, 160) is about 14.1
                    // px from (400, 150) and selects it. With no professionals, minByOrNull gives
                    // null and nothing happens.
                    blips.minByOrNull { (it.second - tap).getDistance() }?.takeIf { (it.second - tap).getDistance() < 48f }?.let { onSelect(it.first) }
                }
            }
    ) {
        // Rings are drawn at quarter radii, so with r = 200 they sit at 50, 100, 150 and 200 px
        // around the centre.
        val r = size.minDimension / 2f
        val c = Offset(size.width / 2f, size.height / 2f)
        (1..4).forEach { drawCircle(Color(0xFF1E3A5F), radius = r * it / 4f, center = c, style = Stroke(width = 2f)) }
        // The filled centre dot marks the user's position.
        drawCircle(Color(0xFF38BDF8), radius = 8f, center = c)
        projections.forEach { (pro, p) ->
            val color = when {
                // Selection is checked first, so a selected premium professional is drawn white
                // rather than amber.
                pro.id == selected?.id -> Color.White
                pro.tier == "PREMIUM" -> Color(0xFFF59E0B)
                else -> Color(0xFF0284C7)
            }
            // Blips are 10 px circles, smaller than the 48 px tap tolerance used above.
            drawCircle(color, radius = 10f, center = Offset(c.x + p.normalizedX * r, c.y + p.normalizedY * r))
        }
    }
}

/**
 * Google Maps page with one marker per professional; marker taps and route requests come back
 * through GoogleMapsRadarBridge. The page is reloaded only when its content changes.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun GoogleMapsRadarWebView(
    center: UserLocation,
    radiusKm: Double,
    pros: List<ProfessionalEntity>,
    onProClick: (ProfessionalEntity) -> Unit
) {
    // The bridge is created once in the factory, so it is given these State holders rather than
    // plain values. Through them it can reach the latest list and callback, not the ones current
    // at creation.
    val currentPros = rememberUpdatedState(pros)
    val currentOnProClick = rememberUpdatedState(onProClick)
    // Holds the created WebView, and the disposal effect receives it together with its scope.
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // The HTML is rebuilt on every recomposition, but only a changed string causes a reload below.
    val html = buildRadarMapHtml(center, radiusKm, pros)
    // Keyed on Unit, so it runs once when the view enters composition. The WebViewDisposer is its
    // dispose result.
    DisposableEffect(Unit) { WebViewDisposer(this, webViewRef) }
    AndroidView(
        modifier = Modifier.fillMaxSize().testTag("radar_google_maps"),
        factory = { ctx ->
            WebView(ctx).apply {
                // JavaScript is required for the Maps loader script, the markers and the bridge
                // calls in the page.
                settings.javaScriptEnabled = true
                webViewClient = WebViewClient()
                // The interface name must match the SoluHogarBridge identifier in the page script.
                // Because it is added in the factory, it is in place before the first load in
                // update.
                addJavascriptInterface(GoogleMapsRadarBridge(currentPros, currentOnProClick, ctx), "SoluHogarBridge")
                webViewRef.value = this
            }
        },
        update = { webView ->
            if (webView.tag != html) {
                webView.tag = html
                // The inline page is loaded with a maps.googleapis.com base URL, so it runs with
                // that origin.
                webView.loadDataWithBaseURL("https://maps.googleapis.com/", html, "text/html", "utf-8", null)
            }
        }
    )
}

/**
 * Builds a self-contained page. The markers are embedded as a JSON literal, the centre and radius
 * are interpolated as numbers, and initMap runs as the loader's callback once the Maps script has
 * arrived.
 */
private fun buildRadarMapHtml(center: UserLocation, radiusKm: Double, pros: List<ProfessionalEntity>): String {
    // Each marker carries id, name, coordinates and a premium boolean. Serializing with JSONObject
    // keeps names inside valid JavaScript string literals.
    val markers = JSONArray(pros.map { pro ->
        JSONObject().put("id", pro.id).put("name", pro.name).put("lat", pro.latitude).put("lng", pro.longitude).put("premium", pro.tier == "PREMIUM")
    })
    // The circle radius is in metres, so 2.5 km becomes 2500.0. Zoom is fixed at 13 whatever the
    // radius. Premium markers are amber and the rest blue, matching the sonar. A click sends the
    // id to onMarkerSelected, and a double click sends coordinates and name to onOpenExternalMaps.
    return """
        <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
        <style>html,body,#map{height:100%;margin:0}</style></head><body><div id="map"></div>
        <script>
          var pros = $markers;
          function initMap() {
            var center = {lat: ${center.latitude}, lng: ${center.longitude}};
            var map = new google.maps.Map(document.getElementById('map'), {center: center, zoom: 13, disableDefaultUI: true});
            new google.maps.Circle({map: map, center: center, radius: ${radiusKm * 1000}, strokeColor: '#0284C7', fillOpacity: 0.08});
            pros.forEach(function (p) {
              var m = new google.maps.Marker({position: {lat: p.lat, lng: p.lng}, map: map, title: p.name,
                icon: {path: google.maps.SymbolPath.CIRCLE, scale: 8, fillColor: p.premium ? '#F59E0B' : '#0284C7', fillOpacity: 1, strokeColor: '#fff', strokeWeight: 2}});
              m.addListener('click', function () { SoluHogarBridge.onMarkerSelected(p.id); });
              m.addListener('dblclick', function () { SoluHogarBridge.onOpenExternalMaps(p.lat, p.lng, p.name); });
            });
          }
        </script>
        <script async src="https://maps.googleapis.com/maps/api/js?callback=initMap"></script>
        </body></html>
    """.trimIndent()
}
