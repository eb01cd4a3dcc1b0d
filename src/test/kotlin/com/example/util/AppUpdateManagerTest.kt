/*
 * Runs AppUpdateManager against a local JDK HTTP server, so manifests and APK downloads travel
 * over real HTTP. The server binds port 0 to get a free port, base is built from the port it gets,
 * serve registers one fixed response per path, and stop shuts the server down after each test. One
 * test checks which manifests give a release; the other checks that a download is kept only when
 * its SHA-256 matches.
 */
package com.example.util

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val base = "http://127.0.0.1:${server.address.port}"

    private fun serve(path: String, body: ByteArray) {
        server.createContext(path) { exchange ->
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun manifestGivesReleaseOnlyWithVersionAndDownloadUrl() = runBlocking {
        serve("/ok.json", """{"versionCode":42,"downloadUrl":"$base/app.apk","sha256":"ab12"}""".toByteArray())
        serve("/bad.json", """{"versionCode":43}""".toByteArray())

        val release = AppUpdateManager.fetchRemoteManifestFromUrl("$base/ok.json").getOrThrow()
        assertEquals(42L, release.versionCode)
        // The manifest has no versionName, so one is derived from the code: 42 becomes "42.0".
        assertEquals("42.0", release.versionName)
        assertEquals("ab12", release.expectedSha256)
        // A manifest with only versionCode and no downloadUrl gives a failed Result.
        assertTrue(AppUpdateManager.fetchRemoteManifestFromUrl("$base/bad.json").isFailure)
    }

    @Test
    fun downloadIsStagedOnlyWhenItsSha256Matches() = runBlocking {
        // The served file is a zip with an AndroidManifest.xml entry holding the 64 bytes 0 to 63;
        // its content matters only for its hash.
        val apk = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use { zip ->
                zip.putNextEntry(ZipEntry("AndroidManifest.xml"))
                zip.write(ByteArray(64) { it.toByte() })
                zip.closeEntry()
            }
        }.toByteArray()
        serve("/app.apk", apk)
        // The hash is lowercase hex with two digits per byte, so SHA-256 gives 64 characters.
        val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

        // A checksum that does not match the served bytes must fail with a message starting
        // CHECKSUM_MISMATCH and leave the updates directory empty.
        val refused = AppUpdateManager.downloadApk(context, "$base/app.apk", expectedSha256 = "0".repeat(64)) {}
        assertTrue(refused.exceptionOrNull()!!.message!!.startsWith("CHECKSUM_MISMATCH"))
        assertTrue(AppUpdateManager.getUpdatesDirectory(context).listFiles()!!.isEmpty())

        // The expected hash is passed in uppercase and still accepted, so the comparison ignores
        // case; the staged file's hash must equal that of the served bytes.
        val staged = AppUpdateManager.downloadApk(context, "$base/app.apk", expectedSha256 = sha.uppercase()) {}.getOrThrow()
        assertEquals(sha, AppUpdateManager.fileSha256Hex(staged))
    }
}
