/*
 * Opens a point in an external maps app: first a geo: intent labelled with the place's title (the
 * Google Maps app or any other maps app takes it), then the Google Maps web route in the browser
 * when no app handles geo: links. Used by the radar bridges and the request card's route button.
 */
package com.example.ui.location

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.example.util.PlatformActionHelper

fun openInGoogleMaps(ctx: Context, lat: Double, lng: Double, title: String) {
    // The label is URL-encoded, so titles with spaces or accents reach the maps app intact.
    val geo = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng(${Uri.encode(title)})"))
    if (PlatformActionHelper.safeStartActivity(ctx, geo)) return
    val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$lat,$lng"))
    PlatformActionHelper.safeStartActivity(ctx, web, "No hay ninguna app de mapas disponible.")
}
