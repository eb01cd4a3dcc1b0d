/*
 * The professional's marketplace. The Requests tab lists the open requests near the professional
 * with their distance, narrowed by postal code; the GPS tab shows the same requests on the bridged
 * map page, the request picked on the map, and the requests grouped by postal code. Every request
 * card leads to the quote sheet through openSendQuote. The map page is a WebView that talks back
 * through B2BRadarBridge; with no network it stays blank, and the list under it carries the job.
 */
package com.example.ui.location

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.example.data.local.ServiceRequestEntity
import com.example.data.location.LocationHelper
import com.example.data.location.UserLocation
import com.example.data.model.PlanFeature
import com.example.data.model.RequestStatus
import com.example.ui.MainViewModel
import com.example.ui.b2b.B2BProHeader
import com.example.ui.b2b.ProFeatureGate
import com.example.ui.localization.tr
import com.example.ui.theme.SoluBlue
import com.example.ui.theme.SoluNavy
import org.json.JSONArray
import org.json.JSONObject
import com.example.ui.location.GeolocationRadarScreenSlots as Slots

// Only requests still taking quotes are offered to the professional.
private fun ServiceRequestEntity.isTakingQuotes() =
    getRequestStatus() == RequestStatus.OPEN || getRequestStatus() == RequestStatus.QUOTES_RECEIVED

/**
 * Each request that is still taking quotes is shown as a card, and a tap on a card goes to
 * openSendQuote. The list is filtered again here, so the Requests tab never shows a closed
 * request, whatever the view model's list holds.
 */
@Composable
fun B2BRequestsTab(viewModel: MainViewModel) {
    val context = LocalContext.current
    // collectAsState recomposes the tab each time the view model emits a new list of request and
    // distance pairs.
    val requests by viewModel.filteredRequestsWithDistance.collectAsState()
    val open = requests.filter { it.first.isTakingQuotes() }

    LazyColumn(
        modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // The header and the filter are plain items, so they scroll away with the cards.
        item { B2BProHeader(viewModel) }
        item {
            Text(tr("b2b_tab_requests"), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, color = SoluNavy)
            B2BPostalCodeFilter(viewModel)
        }
        // The empty message replaces only the cards. The header and the postal-code filter stay,
        // so the professional can still change the code.
        if (open.isEmpty()) {
            item { Text("No hay solicitudes abiertas en tu zona por ahora.", style = MaterialTheme.typography.bodySmall) }
        }
        // The request id is the Compose key, so ids must be unique in this list, because
        // LazyColumn rejects duplicate keys.
        items(open, key = { it.first.id }) { (req, dist) ->
            Card(Modifier.fillMaxWidth()) { ServiceRequestSummary(req, dist, context, viewModel::openSendQuote) }
        }
    }
}

/**
 * The GPS tab shows, top to bottom, a title with a live badge, the map page, the postal-code
 * filter, the request picked on the map, and then the requests grouped by postal code. All of it
 * is passed as content to ProFeatureGate under the RADAR_GPS feature.
 */
@Composable
fun B2BGpsRadarTab(viewModel: MainViewModel) {
    val context = LocalContext.current
    val allRequests by viewModel.filteredRequestsWithDistance.collectAsState()
    val allGroups by viewModel.groupedRequestsByPostalCode.collectAsState()
    val selected by viewModel.selectedMapRequest.collectAsState()
    val location by viewModel.userLocation.collectAsState()
    val requests = allRequests.filter { it.first.isTakingQuotes() }
    // Each group keeps only requests still taking quotes, and a group left empty is dropped. For
    // example, a group with three requests, two of them closed, shows a count of 1, and a group
    // whose requests are all closed is not shown.
    val groups = allGroups.map { g -> g.copy(items = g.items.filter { it.first.isTakingQuotes() }) }.filter { it.items.isNotEmpty() }

    ProFeatureGate(viewModel, PlanFeature.RADAR_GPS) {
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Row(Modifier.padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(tr("radar_title"), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold, color = SoluNavy, modifier = Modifier.weight(1f))
                    Surface(color = SoluNavy, shape = RoundedCornerShape(8.dp), content = Slots.liveBadgeLabel)
                }
            }
            // The map gets the filtered requests and the user's location. A marker tap comes back
            // through the bridge into selectMapRequest, which sets selectedMapRequest and so the
            // card below.
            item { B2BRadarMapPage(requests, location, viewModel::selectMapRequest) }
            item { B2BPostalCodeFilter(viewModel) }
            // The highlighted card is shown only while a request is selected. The id in its key
            // gives each new selection a fresh item.
            selected?.let { req ->
                item(key = "selected_${req.id}") {
                    Card(Modifier.fillMaxWidth(), border = BorderStroke(2.dp, SoluBlue)) {
                        // The distance is looked up in the filtered list. If the selected request
                        // is no longer there, for example because it closed or another postal code
                        // now filters it out, the distance falls back to 0.0.
                        ServiceRequestSummary(req, requests.firstOrNull { it.first.id == req.id }?.second ?: 0.0, context, viewModel::openSendQuote)
                    }
                }
            }
            groups.forEach { group ->
                item(key = "cp_${group.postalCode}") {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("📍 CP ${group.postalCode} • ${group.zoneLabel} (${group.items.size})", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                        if (group.isUserPostalCode) Surface(color = SoluBlue, shape = RoundedCornerShape(6.dp), content = Slots.yourPostalCodeBadgeLabel)
                    }
                }
                // A row selects its request just as a map marker does, so the highlighted card
                // above shows that request.
                items(group.items, key = { "cp_${group.postalCode}_${it.first.id}" }) { (req, dist) ->
                    Row(Modifier.fillMaxWidth().clickable { viewModel.selectMapRequest(req) }.padding(vertical = 6.dp)) {
                        // toInt truncates the budget, so 149.9 is shown as 149 €.
                        Text("${req.title} • ${req.budgetEstimate.toInt()} €", style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                        Text(LocationHelper.formatDistance(dist), style = MaterialTheme.typography.labelMedium, color = SoluBlue)
                    }
                }
            }
        }
    }
}

// Postal-code filter shared by both tabs: a typed code, or one of the codes the requests carry.
@Composable
private fun B2BPostalCodeFilter(viewModel: MainViewModel) {
    // These are the codes the filter offers as chips. The current filter is null when all codes
    // are shown.
    val postalCodes by viewModel.allRequestPostalCodes.collectAsState()
    val cpFilter by viewModel.b2bPostalCodeFilter.collectAsState()
    val userPostalCode by viewModel.activeUserPostalCode.collectAsState()
    // The typed text is local to this composable and not tied to the active filter. Choosing a
    // chip leaves the field as it is, and the field only takes effect when the button is pressed.
    var cpInput by remember { mutableStateOf("") }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(cpInput, { cpInput = it }, placeholder = Slots.postalCodePlaceholder, singleLine = true, modifier = Modifier.weight(1f))
        Button(
            onClick = { viewModel.setB2bPostalCodeFilter(cpInput) },
            colors = ButtonDefaults.buttonColors(containerColor = SoluNavy),
            content = Slots.centerPostalCodeButtonContent
        )
    }
    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The "all" chip is selected only while the filter is null, and tapping it clears the
        // filter.
        item { FilterChip(selected = cpFilter == null, onClick = { viewModel.setB2bPostalCodeFilter(null) }, label = Slots.allPostalCodesChipLabel) }
        // Blank codes get no chip. A chip whose code equals the user's own postal code carries the
        // "your postal code" badge.
        items(postalCodes.filter { it.isNotBlank() }) { cp ->
            FilterChip(
                selected = cpFilter == cp,
                onClick = { viewModel.setB2bPostalCodeFilter(cp) },
                label = { Text("CP $cp") },
                trailingIcon = if (cp == userPostalCode) {
                    { Surface(color = SoluBlue, shape = RoundedCornerShape(6.dp), content = Slots.yourPostalCodeBadgeLabel) }
                } else null
            )
        }
    }
}

/**
 * The map page: a marker per request around the professional's position. Tapping a marker selects
 * its request and the marker's link opens the route in the maps app, both through the bridge.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
private fun B2BRadarMapPage(
    requestsWithDist: List<Pair<ServiceRequestEntity, Double>>,
    center: UserLocation,
    onRequestClick: (ServiceRequestEntity) -> Unit
) {
    // The bridge reads these States when the page calls it, so it always sees the latest values.
    val currentRequests = rememberUpdatedState(requestsWithDist)
    // The WebView is created once, so the bridge gets these State holders and not their values.
    val currentOnRequestClick = rememberUpdatedState(onRequestClick)
    val webViewRef = remember { mutableStateOf<WebView?>(null) }
    // The Unit key runs this once, when the map enters composition. B2BWebViewDisposer gets the
    // effect scope and the WebView holder, and its result is what the effect disposes with.
    DisposableEffect(Unit) { B2BWebViewDisposer(this, webViewRef) }
    AndroidView(
        factory = { ctx ->
            WebView(ctx).apply {
                // JavaScript must be on for the Leaflet script to run and for the page to call the
                // bridge.
                settings.javaScriptEnabled = true
                // The name given here must match the one the page script calls,
                // SoluHogarB2BBridge.
                addJavascriptInterface(B2BRadarBridge(currentRequests, currentOnRequestClick, ctx), "SoluHogarB2BBridge")
                // The holder is filled only here, in the factory, so it stays null until the view
                // has been created.
                webViewRef.value = this
            }
        },
        update = {
            val html = b2bRadarPageHtml(requestsWithDist, center)
            if (it.tag != html) {
                // The tag keeps the last HTML that was loaded, so a recomposition with the same
                // requests and center does not reload the page. Any change rebuilds and reloads
                // the whole page, which resets the map view and any open popup.
                it.tag = html
                // The page is loaded from the string with an https base URL. The tag is set before
                // the load, so the next update compares against this page.
                it.loadDataWithBaseURL("https://soluhogar.local/", html, "text/html", "UTF-8", null)
            }
        },
        modifier = Modifier.fillMaxWidth().height(240.dp)
    )
}

/**
 * The requests become a JSON array embedded in the page script, and the user's position is written
 * into it as the map center and a circle marker.
 */
private fun b2bRadarPageHtml(requestsWithDist: List<Pair<ServiceRequestEntity, Double>>, center: UserLocation): String {
    val markers = JSONArray()
    // Each marker carries the id the bridge needs for selection, the coordinates, the title and
    // the raw distance. The distance is not rounded, so 2.3456 is shown as "2.3456 km".
    requestsWithDist.forEach { (req, dist) ->
        markers.put(JSONObject().put("id", req.id).put("lat", req.latitude).put("lng", req.longitude).put("title", req.title).put("km", dist))
    }
    // The script reads `$markers` as a JSON array literal, opens the map at zoom 13 on the user's
    // position, and draws OpenStreetMap tiles. The title is set as textContent and then read back
    // as innerHTML, so HTML characters in it come out escaped in the popup. route(i) uses the
    // marker's index in reqs to send its coordinates and title to onOpenExternalMaps, while a
    // marker click sends the request id to onRequestSelected.
    return """
        <!DOCTYPE html><html><head><meta name="viewport" content="width=device-width, initial-scale=1">
        <link rel="stylesheet" href="https://unpkg.com/leaflet@1.9.4/dist/leaflet.css"/>
        <script src="https://unpkg.com/leaflet@1.9.4/dist/leaflet.js"></script>
        <style>html,body,#map{height:100%;margin:0}</style></head>
        <body><div id="map"></div><script>
        var reqs = $markers;
        var map = L.map('map').setView([${center.latitude}, ${center.longitude}], 13);
        L.tileLayer('https://tile.openstreetmap.org/{z}/{x}/{y}.png', {maxZoom: 19}).addTo(map);
        L.circleMarker([${center.latitude}, ${center.longitude}], {color: '#0B2545'}).addTo(map);
        function route(i) { var r = reqs[i]; SoluHogarB2BBridge.onOpenExternalMaps(r.lat, r.lng, r.title); }
        reqs.forEach(function (r, i) {
          var m = L.marker([r.lat, r.lng]).addTo(map);
          var title = document.createElement('div'); title.textContent = r.title + ' • ' + r.km + ' km';
          m.bindPopup(title.innerHTML + '<br><a href="#" onclick="route(' + i + ')">Cómo llegar</a>');
          m.on('click', function () { SoluHogarB2BBridge.onRequestSelected(r.id); });
        });
        </script></body></html>
    """.trimIndent()
}
