/*
 * Turns device positioning, reverse geocoding and Spanish postal codes into UserLocation values
 * and radar positions, and moves demo data next to the user when none is nearby.
 * getCurrentLocation tries the fused provider, then an active LocationManager request, then the
 * best last-known reading. It then labels the point by reverse geocoding, or by fixed Madrid
 * coordinate boxes when geocoding gives nothing. Postal codes pass through normalizePostalCode
 * before any table lookup, so every lookup sees five digits with a province prefix of 01–52.
 * calculateDistanceKm is shared by the radar projection and by both demo-projection functions, and
 * the object holds only immutable tables.
 */
package com.example.data.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.CancellationSignal
import android.provider.Settings
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import com.example.data.local.ProfessionalEntity
import com.example.data.local.ServiceRequestEntity
import com.example.data.local.SoluhogarDatabase
import com.example.util.PlatformActionHelper
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Holds no mutable state: every function reads only its arguments and the fixed tables below, so
 * the same input always gives the same answer apart from live sensor reads.
 */
object LocationHelper {
    /**
     * Matches a standalone five-digit run whose first two digits fall in 01–52, the same range
     * normalizePostalCode accepts; the word boundaries reject digits joined to other digits, so
     * "280134" gives no match while "CP 28013," gives 28013.
     */
    private val postalCodeRegex = Regex("""\b((?:0[1-9]|[1-4]\d|5[0-2])\d{3})\b""")

    /**
     * Known Madrid postal codes mapped to (zone label, latitude, longitude); a hit here takes
     * precedence over the provincial approximation in resolveCoordinatesFromPostalCode and
     * supplies the title in zoneTitleForPostalCode, while unlisted codes such as 28030 fall
     * through to a derived point.
     */
    private val madridCpZones: Map<String, Triple<String, Double, Double>> = mapOf(
        "28001" to Triple("Salamanca (Serrano)", 40.4285, -3.6820),
        "28002" to Triple("Chamartín (Prosperidad)", 40.4455, -3.6730),
        "28003" to Triple("Chamberí (Ríos Rosas)", 40.4415, -3.7035),
        "28004" to Triple("Centro (Malasaña / Justicia)", 40.4260, -3.7020),
        "28005" to Triple("Centro (La Latina / Puerta de Toledo)", 40.4085, -3.7115),
        "28006" to Triple("Salamanca (Goya / Lista)", 40.4310, -3.6765),
        "28007" to Triple("Retiro (Pacífico / Ibiza)", 40.4070, -3.6780),
        "28008" to Triple("Moncloa (Argüelles)", 40.4290, -3.7140),
        "28009" to Triple("Retiro Norte (Narváez)", 40.4180, -3.6760),
        "28010" to Triple("Chamberí (Alonso Cano)", 40.4340, -3.7038),
        "28011" to Triple("Latina / Casa de Campo", 40.4125, -3.7295),
        "28012" to Triple("Centro (Lavapiés / Embajadores)", 40.4095, -3.7005),
        "28013" to Triple("Madrid Centro (Sol / Mayor)", 40.4168, -3.7038),
        "28014" to Triple("Cortes / Jerónimos", 40.4148, -3.6928),
        "28015" to Triple("Chamberí (Conde Duque / Arapiles)", 40.4305, -3.7105),
        "28016" to Triple("Chamartín (Hispanoamérica)", 40.4565, -3.6775),
        "28020" to Triple("Tetuán (Cuatro Caminos / AZCA)", 40.4510, -3.6945),
        "28027" to Triple("Ciudad Lineal (Arturo Soria)", 40.4440, -3.6510),
        "28028" to Triple("Salamanca (Guindalera / Ventas)", 40.4345, -3.6650),
        "28036" to Triple("Chamartín (Castellana / Habana)", 40.4600, -3.6820),
        "28043" to Triple("Hortaleza / Arturo Soria", 40.4620, -3.6550),
        "28045" to Triple("Arganzuela (Delicias)", 40.4010, -3.6980),
        "28046" to Triple("Castellana Norte (Plaza Castilla)", 40.4660, -3.6905)
    )

    /**
     * Province prefix mapped to (label, centroid latitude, centroid longitude), with one entry for
     * every prefix 01–52 that normalizePostalCode lets through; first is shown to users, second
     * and third seed the derived coordinates.
     */
    private val spainProvinceCentroids: Map<String, Triple<String, Double, Double>> = mapOf(
        "01" to Triple("Álava (Vitoria-Gasteiz)", 42.8467, -2.6716),
        "02" to Triple("Albacete", 38.9943, -1.8585),
        "03" to Triple("Alicante", 38.3452, -0.4810),
        "04" to Triple("Almería", 36.8340, -2.4637),
        "05" to Triple("Ávila", 40.6567, -4.6812),
        "06" to Triple("Badajoz", 38.8794, -6.9707),
        "07" to Triple("Illes Balears (Palma)", 39.5696, 2.6502),
        "08" to Triple("Barcelona", 41.3874, 2.1686),
        "09" to Triple("Burgos", 42.3439, -3.6969),
        "10" to Triple("Cáceres", 39.4753, -6.3724),
        "11" to Triple("Cádiz", 36.5271, -6.2886),
        "12" to Triple("Castellón", 39.9864, -0.0513),
        "13" to Triple("Ciudad Real", 38.9848, -3.9274),
        "14" to Triple("Córdoba", 37.8882, -4.7794),
        "15" to Triple("A Coruña", 43.3623, -8.4115),
        "16" to Triple("Cuenca", 40.0704, -2.1374),
        "17" to Triple("Girona", 41.9794, 2.8214),
        "18" to Triple("Granada", 37.1773, -3.5986),
        "19" to Triple("Guadalajara", 40.6324, -3.1669),
        "20" to Triple("Gipuzkoa (San Sebastián)", 43.3183, -1.9812),
        "21" to Triple("Huelva", 37.2614, -6.9447),
        "22" to Triple("Huesca", 42.1401, -0.4089),
        "23" to Triple("Jaén", 37.7796, -3.7849),
        "24" to Triple("León", 42.5987, -5.5671),
        "25" to Triple("Lleida", 41.6176, 0.6200),
        "26" to Triple("La Rioja (Logroño)", 42.4627, -2.4450),
        "27" to Triple("Lugo", 43.0097, -7.5567),
        "28" to Triple("Madrid", 40.4168, -3.7038),
        "29" to Triple("Málaga", 36.7213, -4.4214),
        "30" to Triple("Murcia", 37.9922, -1.1307),
        "31" to Triple("Navarra (Pamplona)", 42.8125, -1.6458),
        "32" to Triple("Ourense", 42.3358, -7.8639),
        "33" to Triple("Asturias (Oviedo)", 43.3619, -5.8494),
        "34" to Triple("Palencia", 42.0095, -4.5288),
        "35" to Triple("Las Palmas", 28.1235, -15.4363),
        "36" to Triple("Pontevedra / Vigo", 42.2406, -8.7207),
        "37" to Triple("Salamanca", 40.9701, -5.6635),
        "38" to Triple("Santa Cruz de Tenerife", 28.4636, -16.2518),
        "39" to Triple("Cantabria (Santander)", 43.4623, -3.8099),
        "40" to Triple("Segovia", 40.9429, -4.1088),
        "41" to Triple("Sevilla", 37.3891, -5.9845),
        "42" to Triple("Soria", 41.7665, -2.4790),
        "43" to Triple("Tarragona", 41.1189, 1.2445),
        "44" to Triple("Teruel", 40.3456, -1.1065),
        "45" to Triple("Toledo", 39.8628, -4.0273),
        "46" to Triple("Valencia", 39.4699, -0.3763),
        "47" to Triple("Valladolid", 41.6523, -4.7245),
        "48" to Triple("Bizkaia (Bilbao)", 43.2630, -2.9350),
        "49" to Triple("Zamora", 41.5035, -5.7468),
        "50" to Triple("Zaragoza", 41.6488, -0.8891),
        "51" to Triple("Ceuta", 35.8894, -5.3213),
        "52" to Triple("Melilla", 35.2923, -2.9381)
    )

    /**
     * A selectable search preset: a labelled centre point, its postal code and a search radius in
     * kilometres.
     */
    data class ProximityPresetExample(
        val id: String,
        val label: String,
        val zoneName: String,
        val postalCode: String,
        val radiusKm: Double,
        val latitude: Double,
        val longitude: Double
    )

    /**
     * Fixed Madrid reference points; every postalCode here is also a key of madridCpZones, so zone
     * lookups on these anchors resolve to a named neighbourhood rather than a derived point.
     */
    val sampleAnchorNeighborhoods = listOf(
        UserLocation(40.4168, -3.7038, 10f, "Madrid Centro (Sol)", false, postalCode = "28013"),
        UserLocation(40.4340, -3.7038, 12f, "Chamberí (Alonso Cano)", false, postalCode = "28010"),
        UserLocation(40.4285, -3.6820, 15f, "Salamanca (Serrano)", false, postalCode = "28001"),
        UserLocation(40.4110, -3.6780, 15f, "Retiro (Menéndez Pelayo)", false, postalCode = "28009"),
        UserLocation(40.4010, -3.6980, 14f, "Arganzuela (Delicias)", false, postalCode = "28045")
    )

    /**
     * The point the map starts on before any GPS fix or manual anchor: the first anchor, Madrid
     * centre with postal code 28013.
     */
    fun getStartingLocation(): UserLocation = sampleAnchorNeighborhoods.first()

    /**
     * The Madrid presets reuse the madridCpZones coordinates for the same code; the others carry
     * their own coordinates, which differ from the point resolveCoordinatesFromPostalCode derives
     * for that code.
     */
    val proximityPresetExamples: List<ProximityPresetExample> = listOf(
        ProximityPresetExample(
            id = "px_madrid_sol",
            label = "Madrid Sol • 3 km",
            zoneName = "Madrid Centro (Sol)",
            postalCode = "28013",
            radiusKm = 3.0,
            latitude = 40.4168,
            longitude = -3.7038
        ),
        ProximityPresetExample(
            id = "px_chamberi",
            label = "Chamberí 28010 • 5 km",
            zoneName = "Chamberí (Alonso Cano)",
            postalCode = "28010",
            radiusKm = 5.0,
            latitude = 40.4340,
            longitude = -3.7038
        ),
        ProximityPresetExample(
            id = "px_salamanca",
            label = "Salamanca 28001 • 6 km",
            zoneName = "Salamanca (Serrano)",
            postalCode = "28001",
            radiusKm = 6.0,
            latitude = 40.4285,
            longitude = -3.6820
        ),
        ProximityPresetExample(
            id = "px_barcelona",
            label = "Barcelona 08008 • 8 km",
            zoneName = "Barcelona (Eixample)",
            postalCode = "08008",
            radiusKm = 8.0,
            latitude = 41.3917,
            longitude = 2.1649
        ),
        ProximityPresetExample(
            id = "px_valencia",
            label = "Valencia 46001 • 8 km",
            zoneName = "Valencia Centro",
            postalCode = "46001",
            radiusKm = 8.0,
            latitude = 39.4699,
            longitude = -0.3763
        ),
        ProximityPresetExample(
            id = "px_las_palmas",
            label = "Las Palmas IGIC 35001 • 12 km",
            zoneName = "Las Palmas (Triana)",
            postalCode = "35001",
            radiusKm = 12.0,
            latitude = 28.1055,
            longitude = -15.4165
        )
    )

    /**
     * Checks if the app has at least one coarse/fine location permission.
     */
    fun hasLocationPermission(context: Context): Boolean {
        // Fine and coarse are checked separately and OR-ed below, so a user who granted only
        // approximate location still passes and getCurrentLocation goes on to request a position.
        val fine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        return fine || coarse
    }

    fun isLocationEnabled(context: Context): Boolean {
        // A missing LocationManager returns false straight out of the function because runCatching
        // is inline, and any exception from the system query also becomes false, so callers treat
        // an unknown state as off.
        return runCatching {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return false
            LocationManagerCompat.isLocationEnabled(lm)
        }.getOrDefault(false)
    }

    fun openLocationSettings(context: Context) {
        // Opens the system location-source settings screen through
        // PlatformActionHelper.safeStartActivity rather than a direct startActivity call.
        PlatformActionHelper.safeStartActivity(
            context,
            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
        )
    }

    /**
     * Resolves the best live location available using FusedLocationProviderClient (Priority HighAccuracy).
     * Follows an offline stack fallback to LocationManager GPS, Network, or Passive providers.
     */
    @SuppressLint("MissingPermission")
    suspend fun getCurrentLocation(context: Context): UserLocation? {
        // Without either permission no provider is queried and the caller gets null, the same
        // result as having no position at all.
        if (!hasLocationPermission(context)) return null

        // 1. Try FusedLocation with a strict timeout (3.8s); a failure counts as no position, so
        // the chain falls through to LocationManager instead of throwing.
        val fusedLocation: Location? = withTimeoutOrNull(3800L) { fetchFusedLocation(context) }

        // 2. Otherwise request an active LocationManager fix while location services are on
        val activeLocation: Location? = if (fusedLocation != null || !isLocationEnabled(context)) {
            // The LocationManager request runs only when the fused attempt gave nothing and
            // location services report enabled; either condition alone skips it and leaves only
            // the last-known lookup.
            null
        } else {
            getActiveLocationManagerFix(context)
        }

        // 3. Last-known is used only as a fallback when no real current position is available.
        val resolvedLocation = fusedLocation
            ?: activeLocation
            ?: getBestLastKnownLocationManager(context)
            ?: return null

        // Reverse geocoding, capped at 2 s.
        val geocodeData: Pair<String, String?>? = withTimeoutOrNull(2000L) {
            // In the worst case the whole call waits about 3.8 s for the fused provider, 2.4 s for
            // the active request and 2 s here, roughly 8.2 s, before returning.
            geocodeCurrentLocation(context, resolvedLocation)
        }

        // A blank or missing geocoder label falls back to the Madrid boxes in resolveNeighborhood,
        // which always returns text such as "Chamberí, Madrid".
        val neighborhoodName = geocodeData?.first?.takeIf { it.isNotBlank() }
            ?: resolveNeighborhood(resolvedLocation.latitude, resolvedLocation.longitude)
        // The geocoder's raw code is normalised, so "E-28013" becomes 28013, while a null code or
        // one that is not five digits with a prefix of 01–52 becomes empty.
        val fetchedPostal = normalizePostalCode(geocodeData?.second.orEmpty())

        // The Madrid boxes are consulted only when that is empty; outside them the result carries
        // an empty postal code.
        val postal = fetchedPostal.ifBlank {
            inferPostalCodeFromMadridLatLon(resolvedLocation.latitude, resolvedLocation.longitude)
        }

        // isGpsLive is set even when the point came from a last-known reading, and a reported
        // accuracy of 0 or less is replaced by 18, so the field always holds a positive radius.
        return UserLocation(
            latitude = resolvedLocation.latitude,
            longitude = resolvedLocation.longitude,
            accuracyMeters = if (resolvedLocation.accuracy > 0f) resolvedLocation.accuracy else 18f,
            neighborhoodName = neighborhoodName,
            isGpsLive = true,
            lastUpdated = System.currentTimeMillis(),
            postalCode = postal
        )
    }

    /**
     * Requests a single fresh fix from the first enabled LocationManager provider,
     * reusing a last-known fix that is at most 30 s old.
     */
    @SuppressLint("MissingPermission")
    private suspend fun getActiveLocationManagerFix(context: Context): Location? {
        // As in the other LocationManager helpers, a missing system service gives null instead of
        // throwing.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null

        // Provider preference for the fresh request is the fused provider on SDK 31 and later,
        // then GPS, then network; only the first provider reported enabled is asked, and if none
        // is enabled the function returns null.
        val activeProvider = buildList {
            if (Build.VERSION.SDK_INT >= 31) add(LocationManager.FUSED_PROVIDER)
            add(LocationManager.GPS_PROVIDER)
            add(LocationManager.NETWORK_PROVIDER)
        }.firstOrNull { provider ->
            runCatching { lm.isProviderEnabled(provider) }.getOrDefault(false)
        } ?: return null

        // A last-known reading aged 0–30 s counts as current and avoids a new request, while a
        // timestamp in the future gives a negative age and is not reused. For example, a reading
        // from 12 s ago returns at once and one from 45 s ago does not.
        val lastKnown = getBestLastKnownLocationManager(context)
        if (lastKnown != null &&
            (System.currentTimeMillis() - lastKnown.time) in 0..30_000L
        ) {
            return lastKnown
        }

        // The request is capped at 2.4 s; on timeout the coroutine is cancelled, which fires the
        // CancellationSignal below and withdraws the platform request.
        return withTimeoutOrNull(2400L) {
            suspendCancellableCoroutine<Location?> { continuation ->
                runCatching {
                    val cancellationSignal = CancellationSignal()
                    // The handler is registered before the request starts, so a timeout at any
                    // later point can cancel it.
                    continuation.invokeOnCancellation {
                        runCatching { cancellationSignal.cancel() }
                    }
                    // The callback runs on the main executor and may receive null when the
                    // provider yields nothing; either outcome ends the wait.
                    LocationManagerCompat.getCurrentLocation(
                        lm,
                        activeProvider,
                        cancellationSignal,
                        ContextCompat.getMainExecutor(context)
                    ) { location ->
                        if (continuation.isActive) continuation.resume(location)
                    }
                }.onFailure {
                    // A throw while starting the request resolves to null at once instead of
                    // leaving the coroutine waiting for the timeout.
                    if (continuation.isActive) continuation.resume(null)
                }
            }
        }
    }

    /**
     * Custom OS-level queries on each known local provider.
     */
    @SuppressLint("MissingPermission")
    private fun getBestLastKnownLocationManager(context: Context): Location? {
        return try {
            val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
            // On an exact tie in time and accuracy isBetterLocation returns true, so a later
            // provider in this list replaces an earlier one.
            val providers = buildList {
                add(LocationManager.GPS_PROVIDER)
                if (Build.VERSION.SDK_INT >= 31) add(LocationManager.FUSED_PROVIDER)
                add(LocationManager.NETWORK_PROVIDER)
                add(LocationManager.PASSIVE_PROVIDER)
            }
            var best: Location? = null
            for (provider in providers) {
                // Each provider query is isolated, so a provider that throws or has no stored
                // reading is skipped and the scan continues.
                val current = runCatching { lm.getLastKnownLocation(provider) }.getOrNull()
                if (current != null) {
                    if (best == null || isBetterLocation(current, best!!)) {
                        best = current
                    }
                }
            }
            best
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Compares two locations based on age and horizontal precision
     */
    private fun isBetterLocation(candidate: Location, currentBest: Location): Boolean {
        // Age decides first: a gap of more than two minutes either way settles the result without
        // looking at accuracy.
        val timeDelta = candidate.time - currentBest.time
        val isSignificantlyNewer = timeDelta > 2 * 60 * 1000L
        val isSignificantlyOlder = timeDelta < -2 * 60 * 1000L

        if (isSignificantlyNewer) return true
        if (isSignificantlyOlder) return false

        // Accuracy is the estimated error radius in metres, so smaller is better; the difference
        // is truncated to Int, so gaps under 1 m count as equal.
        val accuracyDelta = (candidate.accuracy - currentBest.accuracy).toInt()
        val isMoreAccurate = accuracyDelta < 0
        val isLessAccurate = accuracyDelta > 0
        val isSignificantlyLessAccurate = accuracyDelta > 200

        // Trace with a candidate 60 s newer: at 50 m against 20 m the delta is 30, which is less
        // accurate but not beyond 200, so it wins only if both came from the same provider. At 10
        // m against 20 m a candidate wins on accuracy, even one that is 60 s older.
        return when {
            isMoreAccurate -> true
            timeDelta >= 0 && !isLessAccurate -> true
            timeDelta >= 0 && !isSignificantlyLessAccurate && candidate.provider == currentBest.provider -> true
            else -> false
        }
    }

    /**
     * Resolves a zone name for the coordinates via reverse geocoding, falling back to the built-in Madrid areas.
     */
    suspend fun resolveRealZoneName(context: Context, lat: Double, lon: Double): String? {
        // Shares the 2 s cap and the naming fallback with getCurrentLocation but needs no
        // permission, so it can label any coordinates, such as a point derived from a postal code.
        val geocoded: Pair<String, String?>? = withTimeoutOrNull(2000L) {
            reverseGeocodeSafe(context, lat, lon)
        }

        return geocoded?.first?.takeIf { it.isNotBlank() }
            ?: resolveNeighborhood(lat, lon)
    }

    /**
     * Reverse geocodes to a (zone label, postal code) pair; any failure yields null.
     * SDK 33+ uses the asynchronous listener API, older versions the blocking call on the IO dispatcher.
     */
    internal suspend fun reverseGeocodeSafe(
        context: Context,
        lat: Double,
        lon: Double
    ): Pair<String, String?>? {
        // With no geocoder backend on the device there is no label at all, and callers fall back
        // to the Madrid boxes.
        if (!Geocoder.isPresent()) return null

        // runCatching is inline, so each return null inside it ends the whole function, and any
        // exception also becomes null.
        return runCatching {
            val geocoder = Geocoder(context, Locale.getDefault())

            // SDK 33 and later deliver the result through a listener; older versions block, so
            // that call moves to the IO dispatcher to keep the caller's thread free.
            val addresses: List<Address>? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                suspendCancellableCoroutine { continuation ->
                    try {
                        geocoder.getFromLocation(lat, lon, 1, AddressGeocodeListener(continuation))
                    } catch (_: Throwable) {
                        // If starting the listener request throws, the coroutine resumes with
                        // null, so the code below sees no addresses.
                        if (continuation.isActive) continuation.resume(null)
                    }
                }
            } else {
                withContext(Dispatchers.IO) { reverseGeocodeAddresses(geocoder, lat, lon) }
            }

            val addr = addresses?.firstOrNull() ?: return null
            // The finer name prefers sub-locality over street, and the region prefers locality,
            // then sub-admin area, then admin area; blank strings are skipped in both chains.
            val subAreaName = listOfNotNull(
                addr.subLocality,
                addr.thoroughfare
            ).firstOrNull { it.isNotBlank() }
            val regionName = listOfNotNull(
                addr.locality,
                addr.subAdminArea,
                addr.adminArea
            ).firstOrNull { it.isNotBlank() }

            // For example, sub-locality "Chamberí" with locality "Madrid" gives "Chamberí,
            // Madrid", and if both read "Madrid" only one is kept. With neither name the country
            // name is used, and with nothing at all the function returns null.
            val formattedAddress = when {
                !subAreaName.isNullOrBlank() && !regionName.isNullOrBlank() && !subAreaName.equals(regionName, ignoreCase = true) ->
                    "$subAreaName, $regionName"
                !regionName.isNullOrBlank() -> regionName
                !addr.countryName.isNullOrBlank() -> addr.countryName
                else -> null
            } ?: return null

            // The postal code is returned raw and may be null or non-Spanish; callers pass it
            // through normalizePostalCode.
            Pair(formattedAddress, addr.postalCode)
        }.getOrNull()
    }

    /**
     * Spherical Haversine calculation to find circular radial distance in KM
     */
    fun calculateDistanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        // Haversine formula on a sphere. For example, Sol (40.4168, -3.7038) to Alonso Cano
        // (40.4340, -3.7038) differ only in latitude, by 0.0172°, about 0.000300 rad, which gives
        // roughly 1.91 km.
        val r = 6371.0 // Earth radius in KM
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)
        val a = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) *
                sin(dLon / 2) * sin(dLon / 2)
        // atan2 of √a and √(1−a) gives the central angle and stays defined when a is exactly 0 or
        // 1.
        val c = 2 * atan2(sqrt(a), sqrt(1 - a))
        return r * c
    }

    /**
     * Projects a real-world Lat/Lon coordinate onto radar-relative [-1;1] or [0;1] plane offsets
     * around a center position so professional blips are placed using true geographic bearing/heading.
     */
    fun projectLatLonToRadarOffset(
        centerLat: Double,
        centerLon: Double,
        targetLat: Double,
        targetLon: Double,
        radiusKm: Double,
        maxNormalizedRadius: Float = 0.94f
    ): RadarPointProjection {
        // Any non-finite input or a non-positive radius places the point at the centre with zero
        // distance and bearing, so NaN never reaches the layout.
        if (!centerLat.isFinite() || !centerLon.isFinite() ||
            !targetLat.isFinite() || !targetLon.isFinite() ||
            !radiusKm.isFinite() || radiusKm <= 0.0
        ) {
            return RadarPointProjection(0f, 0f, 0.0, 0.0)
        }

        val distKm = calculateDistanceKm(centerLat, centerLon, targetLat, targetLon)
        // A target closer than 1 mm counts as coincident, because its bearing would have no
        // meaning.
        if (!distKm.isFinite() || distKm < 0.000001) {
            return RadarPointProjection(0f, 0f, 0.0, 0.0)
        }

        // Calculate geographic bearing
        val phi1 = Math.toRadians(centerLat)
        val phi2 = Math.toRadians(targetLat)
        val dLambda = Math.toRadians(targetLon - centerLon)

        // Initial great-circle bearing from centre to target, measured clockwise from north; atan2
        // gives −180°..180°, and thetaDeg shifts that into 0..360 for the returned value.
        val y = sin(dLambda) * cos(phi2)
        val x = cos(phi1) * sin(phi2) - sin(phi1) * cos(phi2) * cos(dLambda)
        val thetaRad = atan2(y, x)
        val thetaDeg = (Math.toDegrees(thetaRad) + 360.0) % 360.0

        // Distance as a fraction of the radar radius, clamped so that far targets sit on a rim
        // just inside the edge. For example, 1.5 km on a 3 km radar gives 0.5, and 5 km gives
        // 1.67, which is clamped to 0.94.
        val normalizedRadius = (distKm / radiusKm).toFloat().coerceIn(0f, maxNormalizedRadius)

        // Since NorthUp radar has range mapping: North is UP (0, -1 in offsets), East is RIGHT (+1), South is DOWN (+1), West is LEFT (-1)
        val offsetX = (normalizedRadius * sin(thetaRad)).toFloat()
        // Screen y grows downward, hence the minus on the cosine. A target due east at 0.5 has
        // bearing 90° and gives x = 0.5, y ≈ 0; one due north gives x ≈ 0, y = −0.5. Both offsets
        // therefore stay within ±maxNormalizedRadius.
        val offsetY = (-normalizedRadius * cos(thetaRad)).toFloat()

        return RadarPointProjection(
            offsetX,
            offsetY,
            distKm,
            thetaDeg
        )
    }

    /**
     * Formats radial distance into user-friendly UI string
     */
    fun formatDistance(km: Double): String {
        // Below 1 km the metres are truncated, not rounded, so 0.4567 km shows as "456 m". From 1
        // km up one decimal is kept, and Locale.US makes the separator a dot, so 2.36 km shows as
        // "2.4 km".
        return if (km < 1.0) {
            "${(km * 1000).toInt()} m"
        } else {
            String.format(Locale.US, "%.1f km", km)
        }
    }

    /**
     * Estimates ETA traffic buffer minutes
     */
    fun estimateArrivalMinutes(km: Double): Int {
        // Assumes 25 km/h plus a fixed 5 minutes, then clamps the total to 8–60. For example, 2 km
        // gives 4.8, truncated to 4, plus 5 is 9; 0.5 km gives 1 + 5 = 6, raised to 8; and 30 km
        // gives 72 + 5 = 77, capped at 60.
        val averageUrbanSpeedKmh = 25.0
        val trafficBufferMin = 5
        val travelMin = (km / averageUrbanSpeedKmh * 60.0).toInt()
        return (travelMin + trafficBufferMin).coerceIn(8, 60)
    }

    fun normalizePostalCode(raw: String): String {
        // All non-digits are dropped first, so "28 013" and "E-28013" both become 28013. A result
        // that is not exactly five digits, or whose prefix is outside 01–52 (such as 53001 or
        // 00123), returns an empty string, which every caller treats as no code.
        val digits = raw.filter { it.isDigit() }
        if (digits.length != 5) return ""
        val prov = digits.substring(0, 2).toIntOrNull() ?: return ""
        return if (prov in 1..52) digits else ""
    }

    fun extractPostalCodeFromText(text: String): String {
        // Only the first match in the text is used; no match gives an empty string, not null.
        val match = postalCodeRegex.find(text)
        return match?.groupValues?.getOrNull(1).orEmpty()
    }

    fun inferPostalCodeFromMadridLatLon(lat: Double, lon: Double): String {
        // Rough rectangles around central Madrid, tested in order with the first hit winning.
        // Because they overlap, order matters: 40.426, -3.700 lies in both the 28004 and 28010
        // boxes and yields 28004. Outside every box the result is empty.
        return when {
            lat in 40.410..40.422 && lon in -3.715..-3.695 -> "28013"
            lat in 40.422..40.429 && lon in -3.708..-3.697 -> "28004"
            lat in 40.425..40.445 && lon in -3.715..-3.690 -> "28010"
            lat in 40.420..40.435 && lon in -3.690..-3.670 -> "28001"
            lat in 40.405..40.420 && lon in -3.690..-3.670 -> "28009"
            lat in 40.390..40.410 && lon in -3.715..-3.685 -> "28045"
            lat in 40.430..40.450 && lon in -3.735..-3.710 -> "28008"
            lat in 40.440..40.465 && lon in -3.696..-3.668 -> "28036"
            lat in 40.442..40.475 && lon in -3.668..-3.640 -> "28043"
            else -> ""
        }
    }

    /**
     * Resuelve centro geográfico mínimo para un CP español (Madrid + cualquier provincia 01–52).
     * Los CP de Madrid listados mapean a barrios demo; el resto usa centroide provincial + offset estable por CP.
     */
    fun resolveCoordinatesFromPostalCode(rawPostalCode: String): PostalCodeGeoResult? {
        // Only normalised codes are looked up, so "28 001" and "28001" resolve the same way, and
        // invalid input returns null.
        val cp = normalizePostalCode(rawPostalCode)
        if (cp.isEmpty()) return null

        // A listed Madrid code returns its fixed neighbourhood point with a label such as
        // "Salamanca (Serrano) • CP 28001".
        madridCpZones[cp]?.let { (zone, lat, lon) ->
            return PostalCodeGeoResult(cp, "$zone • CP $cp", "Madrid", lat, lon)
        }

        // Otherwise the last three digits become a slot that shifts the province centroid by a
        // repeatable offset, so the same code always lands on the same point and different codes
        // in one province spread apart.
        val prov = cp.substring(0, 2)
        val slot = cp.substring(2).toIntOrNull() ?: 0
        val provMeta = spainProvinceCentroids[prov] ?: return null
        // Codes starting 280 use a 17-step grid of ±8 steps, 0.0042° in latitude and 0.0052° in
        // longitude; all other codes, including 28500, use a 13-step grid of ±6 steps, 0.0055° and
        // 0.0065°. For example, 28030 has slot 30, which gives 30 % 17 − 8 = 5, so +0.021°, and 30
        // / 17 % 17 − 8 = −7, so −0.0364°, landing near 40.4378, −3.7402.
        val isMadridProvince = cp.startsWith("280")
        val latOffsetDeg = if (isMadridProvince) (slot % 17 - 8) * 0.0042 else (slot % 13 - 6) * 0.0055
        val lonOffsetDeg = if (isMadridProvince) (slot / 17 % 17 - 8) * 0.0052 else (slot / 13 % 13 - 6) * 0.0065
        // For example, 46001 has slot 1, giving (1 − 6) × 0.0055 = −0.0275 and (0 − 6) × 0.0065 =
        // −0.039, which lands near 39.4424, −0.4153 with the label "Valencia • CP 46001".
        val zoneLabel = if (isMadridProvince) "Madrid (Distrito CP $cp)" else "${provMeta.first} • CP $cp"
        return PostalCodeGeoResult(
            cp,
            zoneLabel,
            provMeta.first,
            provMeta.second + latOffsetDeg,
            provMeta.third + lonOffsetDeg
        )
    }

    fun zoneTitleForPostalCode(rawPostalCode: String): String {
        // Invalid input shows "Sin CP". A listed Madrid code shows its neighbourhood label alone,
        // as 28001 gives "Salamanca (Serrano)", and other valid codes show the province with the
        // code, as 08008 gives "Barcelona (08008)".
        val cp = normalizePostalCode(rawPostalCode)
        if (cp.isEmpty()) return "Sin CP"
        madridCpZones[cp]?.let { return it.first }
        val prov = cp.substring(0, 2)
        val provName = spainProvinceCentroids[prov]?.first
        return provName?.let { "$it ($cp)" } ?: "CP $cp"
    }

    fun resolveNeighborhood(lat: Double, lon: Double): String {
        // Coarser counterpart of inferPostalCodeFromMadridLatLon, using the same first-match-wins
        // order over overlapping boxes. Outside them it formats the coordinates to three decimals
        // with Locale.US, such as "Zona (41.387, 2.169)", so the result is never blank.
        return when {
            lat in 40.410..40.422 && lon in -3.715..-3.695 -> "Centro, Madrid"
            lat in 40.425..40.445 && lon in -3.715..-3.690 -> "Chamberí, Madrid"
            lat in 40.420..40.435 && lon in -3.690..-3.670 -> "Salamanca, Madrid"
            lat in 40.405..40.420 && lon in -3.690..-3.670 -> "Retiro, Madrid"
            lat in 40.390..40.410 && lon in -3.715..-3.685 -> "Arganzuela, Madrid"
            lat in 40.430..40.450 && lon in -3.735..-3.710 -> "Moncloa, Madrid"
            else -> "Zona (${String.format(Locale.US, "%.3f, %.3f", lat, lon)})"
        }
    }

    /**
     * Proyecta los profesionales demo cerca del ancla GPS / CP activo cuando ninguno queda dentro
     * del radio mínimo. El resto de campos de cada profesional se mantiene.
     */
    fun projectDemoProfessionalsNearAnchor(
        pros: List<ProfessionalEntity>,
        anchor: UserLocation,
        minMatchRadiusKm: Double = 15.0
    ): List<ProfessionalEntity> {
        // Returns the input list itself when it is empty, holds no demo professionals, or already
        // has one within minMatchRadiusKm of the anchor; only otherwise are the demo entries
        // moved.
        if (pros.isEmpty()) return pros
        // Demo membership comes from DEMO_PRO_IDS; non-demo professionals pass through unchanged
        // and keep their list positions.
        val demoIds = SoluhogarDatabase.DEMO_PRO_IDS.toSet()
        val demoPros = pros.filter { it.id in demoIds }
        if (demoPros.isEmpty()) return pros

        val hasLocalDemoPro = demoPros.any { pro ->
            calculateDistanceKm(anchor.latitude, anchor.longitude, pro.latitude, pro.longitude) <= minMatchRadiusKm
        }
        if (hasLocalDemoPro) return pros

        // A blank anchor name becomes "Tu zona actual", and an anchor postal code that fails
        // normalisation leaves each professional's own code in place.
        val zoneLabel = anchor.neighborhoodName.ifBlank { "Tu zona actual" }
        val cp = normalizePostalCode(anchor.postalCode)
        // A degree of longitude shrinks with cos(latitude), which is about 0.761 at Madrid; the
        // floor of 0.25, reached above about 75.5°, keeps the east-west step finite near the
        // poles.
        val latFactor = cos(Math.toRadians(anchor.latitude)).coerceAtLeast(0.25)
        // slot counts demo entries only, so their positions do not depend on how many non-demo
        // entries lie between them.
        var slot = 0
        return pros.map { pro ->
            if (pro.id !in demoIds) return@map pro
            // Demo i sits 0.7 + (i % 6) × 0.68 km from the anchor, at 18° + 47° × i clockwise from
            // north. For example, i = 0 is 0.7 km at 18°, giving dLat ≈ 0.7 × 0.951 / 111.32 ≈
            // 0.00598° and, at Madrid, dLon ≈ 0.7 × 0.309 / (111.32 × 0.761) ≈ 0.00255°. i = 1 is
            // 1.38 km at 65°, and i = 6 returns to 0.7 km but at 300°.
            val i = slot
            slot++
            val radiusKm = 0.7 + (i % 6) * 0.68
            val angleDeg = 18.0 + i * 47.0
            val angleRad = Math.toRadians(angleDeg % 360.0)
            // 111.32 km per degree of latitude converts the kilometre offset to degrees, and the
            // longitude step is further divided by latFactor.
            val dLat = (radiusKm * cos(angleRad)) / 111.32
            val dLon = (radiusKm * sin(angleRad)) / (111.32 * latFactor)
            // copy keeps every other field; even-numbered demos get the plain zone label and
            // odd-numbered ones get the "(Radio cercano)" suffix.
            pro.copy(
                latitude = anchor.latitude + dLat,
                longitude = anchor.longitude + dLon,
                neighborhood = if (i % 2 == 0) zoneLabel else "$zoneLabel (Radio cercano)",
                postalCode = cp.ifBlank { pro.postalCode }
            )
        }
    }

    /**
     * Proyecta las solicitudes demo alrededor del ancla activa cuando ninguna queda dentro
     * del radio mínimo; las demás solicitudes quedan intactas.
     */
    fun projectDemoRequestsNearAnchor(
        requests: List<ServiceRequestEntity>,
        anchor: UserLocation,
        minMatchRadiusKm: Double = 25.0
    ): List<ServiceRequestEntity> {
        // Follows the same flow as the professionals version, with a wider default radius of 25
        // km, a different spacing pattern, and no change to zone names.
        if (requests.isEmpty()) return requests
        val demoIds = SoluhogarDatabase.DEMO_REQUEST_IDS.toSet()
        val demoReqs = requests.filter { it.id in demoIds }
        if (demoReqs.isEmpty()) return requests

        val hasLocalDemoReq = demoReqs.any { req ->
            calculateDistanceKm(anchor.latitude, anchor.longitude, req.latitude, req.longitude) <= minMatchRadiusKm
        }
        if (hasLocalDemoReq) return requests

        // An anchor code that fails normalisation leaves each request's own postal code.
        val cp = normalizePostalCode(anchor.postalCode)
        val latFactor = cos(Math.toRadians(anchor.latitude)).coerceAtLeast(0.25)
        var slot = 0
        return requests.map { req ->
            if (req.id !in demoIds) return@map req
            // Request i sits 1.0 + (i % 5) × 0.9 km away at 32° + 63° × i. So i = 0 is 1.0 km at
            // 32°, i = 1 is 1.9 km at 95°, and i = 5 returns to 1.0 km at 347°; the farthest is
            // 4.6 km, inside the 25 km test radius.
            val i = slot
            slot++
            val radiusKm = 1.0 + (i % 5) * 0.9
            val angleDeg = 32.0 + i * 63.0
            val angleRad = Math.toRadians(angleDeg % 360.0)
            val dLat = (radiusKm * cos(angleRad)) / 111.32
            val dLon = (radiusKm * sin(angleRad)) / (111.32 * latFactor)
            // Only the coordinates change, plus the postal code when the anchor's code normalises.
            req.copy(
                latitude = anchor.latitude + dLat,
                longitude = anchor.longitude + dLon,
                postalCode = cp.ifBlank { req.postalCode }
            )
        }
    }
}
