/*
 * Robolectric tests that run whole liveness checks through ScanHarness against a local
 * StubApiServer and the ShadowPalmNative engine. They check the VeryResult given to the host
 * callback, the activity result, the text and colours on screen, and the telemetry the server
 * received. Every scan is started through start, which records it so that stop can destroy each
 * activity and shut down the server after the test. Keys key-on and key-off differ only in the
 * server's sendTelemetry flag, and any other key gets a 401 with code 4011. Deadlines are tested
 * by moving the main-looper clock with advance, not by waiting in real time.
 */
package org.fensatra.sdk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.hardware.Camera
import android.util.Base64
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import app.palm.ProgressIndicatorLayout
import app.palm.SdkTheme
import java.net.InetAddress
import java.net.ServerSocket
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import stubs.ShadowPalmNative
import stubs.StubApiServer
import util.TelemetryCache

@RunWith(RobolectricTestRunner::class)
class LivenessCheckTest {
    /**
     * key-on asks for telemetry and key-off does not, so tests that use key-off expect nothing to
     * reach server.telemetry.
     */
    private val server = StubApiServer(mapOf("key-on" to true, "key-off" to false))
    /**
     * Filled by start and by the network-deadline test, so that stop can destroy every activity
     * the test built.
     */
    private val scans = mutableListOf<ScanHarness>()

    @After
    fun stop() {
        scans.forEach { it.controller.destroy() }
        server.close()
    }

    private fun start(
        key: String? = "key-on",
        theme: String? = null,
        showError: Boolean = false,
        grantCamera: Boolean = true,
        callback: (VeryResult) -> Unit = {},
    ) = ScanHarness(VeryConfig(key, server.baseUrl, theme), showError, grantCamera, callback).also { scans += it }

    /**
     * Returns once a camera is open, which is what the frame-feeding tests need before they call
     * feed.
     */
    private fun ScanHarness.scanning() = apply { waitFor { camera != null } }

    /**
     * single() also asserts that exactly one result was delivered, so a second delivery fails the
     * test.
     */
    private fun ScanHarness.result(): VeryResult {
        waitFor { results.isNotEmpty() }
        return results.single()
    }

    @Test
    fun fedScanGivesSuccessTokenOfNonceAndFramesAndSendsTelemetry() {
        val scan = start().scanning()
        // Six changing frames between 100 and 150 are all lit, so the stub engine reaches liveness
        // with moved set and then captures.
        val frames = scan.feed(100, 110, 120, 130, 140, 150)
        val result = scan.result()

        // The expected token is SHA-256 over the decoded session nonce followed by every fed luma
        // plane, in feed order, which is the data the stub engine digests.
        val digest = MessageDigest.getInstance("SHA-256")
        digest.update(Base64.decode(server.nonces.values.single(), Base64.DEFAULT))
        frames.forEach { digest.update(it) }
        assertEquals("success", result.code)
        assertEquals("Almost done", scan.views<TextView>().first().text)
        assertEquals(Base64.encodeToString(digest.digest(), Base64.NO_WRAP), result.signedToken)
        assertEquals(Activity.RESULT_OK, shadowOf(scan.activity).resultCode)
        assertEquals(result.signedToken, shadowOf(scan.activity).resultIntent.getStringExtra("signed_token"))
        // Telemetry is posted after the result, so the test polls for it instead of reading at
        // once.
        scan.waitFor { server.telemetry.size == 1 }
        val (sessionId, event) = server.telemetry.single()
        assertEquals(server.nonces.keys.single(), sessionId)
        assertEquals("none", event.getString("errorCode"))
        assertTrue(event.getBoolean("success"))
    }

    @Test
    fun darkFramesShowBrighterSpotHintAndNoSuccess() {
        val scan = start("key-off").scanning()
        // Brightness 20 gives a mean below 50, so each frame yields adjustment 20 and never counts
        // toward the steady run.
        scan.feed(20, 20, 20, 20, 20, 20, 20, 20)
        // Eleven buffers means the three first handed to the camera plus one for each of the eight
        // fed frames, so every frame has been consumed.
        scan.waitFor { shadowOf(scan.camera).addedCallbackBuffers.size == 3 + 8 }
        // One simulated second lets the hint become visible before isShown is checked.
        scan.advance(1)
        assertTrue(scan.views<TextView>().any { it.text == "Find a brighter spot" && it.isShown })
        assertTrue(scan.results.isEmpty())
    }

    @Test
    fun captureRestartsAfterLivenesslessOrFailedAttemptAndThenSucceeds() {
        val scan = start("key-off").scanning()
        val engine = Shadow.extract<ShadowPalmNative>(scan.activity.nativeHandle())
        // Six identical frames at 120 reach the steady run, but with moved still false the
        // liveness status is 1. The test expects that failed liveness to start a second capture.
        scan.feed(120, 120, 120, 120, 120, 120)
        scan.waitFor { engine.captureStarts == 2 }
        // The first five changing frames pass liveness, and the closing 20 is too dark after
        // liveness, so the stub returns a failed capture (type 7, status 1) and a third capture is
        // expected.
        scan.feed(100, 110, 120, 130, 140, 20)
        scan.waitFor { engine.captureStarts == 3 }
        assertTrue(scan.results.isEmpty())
        scan.feed(100, 110, 120, 130, 140, 150)
        assertEquals("success", scan.result().code)
    }

    @Test
    fun blankKeyEndsWithKeyErrorEvenWhenCallbackThrows() {
        // A blank key must still end with 6101 and finish the activity, even though the host
        // callback throws.
        val scan = start(key = " ") { throw IllegalStateException("host failed") }
        assertEquals("6101", scan.result().error)
        assertTrue(scan.activity.isFinishing)
    }

    @Test
    fun unknownKeyEndsWithServerCodeAndMessage() {
        // The server's 401 body gives both the error code and the message that reach the result.
        val result = start("key-unknown").result()
        assertEquals("error", result.code)
        assertEquals("4011", result.error)
        assertEquals("Unknown API key", result.message)
    }

    @Test
    fun cancelDeliversOnceAndSecondCheckReusesCachedConfig() {
        val scan = start().scanning()
        // Close followed by back must deliver only one result, and result() enforces that through
        // single().
        scan.views<TextView>().single { it.text == "Close" }.performClick()
        @Suppress("DEPRECATION")
        scan.activity.onBackPressed()
        assertEquals("6102", scan.result().error)
        scan.waitFor { server.telemetry.size == 1 }
        assertEquals("user_cancelled", server.telemetry.single().second.getString("errorCode"))

        // A second check makes a new session (two nonces) but does not fetch /config again,
        // because the first check's answer is cached per key.
        start().scanning()
        assertEquals(2, server.nonces.size)
        assertEquals(1, server.configRequests.get())
    }

    @Test
    fun scanDeadlineEndsWith6107AndStopsTheCapture() {
        val scan = start().scanning()
        assertEquals(View.VISIBLE, scan.views<ProgressIndicatorLayout>().single().visibility)
        // Ten simulated seconds of scanning without frames is expected to hit the scan deadline.
        scan.advance(10)
        assertEquals("6107", scan.result().error)
        scan.waitFor { !scan.activity.isScanning() }
        scan.waitFor { server.telemetry.size == 1 }
        assertEquals("timeout", server.telemetry.single().second.getString("errorCode"))
    }

    @Test
    fun networkDeadlineEndsWith6107() {
        // A raw socket that accepts but never answers keeps the SDK's request hanging. soTimeout
        // makes accept fail after ten seconds instead of blocking forever if no request comes.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { slowServer ->
            slowServer.soTimeout = 10_000
            val scan = ScanHarness(VeryConfig("key-slow", "http://127.0.0.1:${slowServer.localPort}")).also { scans += it }
            slowServer.accept().use { held ->
                scan.advance(29)
                assertTrue(scan.results.isEmpty())
                scan.advance(1)
                assertEquals("6107", scan.result().error)
                // The late reply is a complete HTTP response: Content-Length 23 is the byte length
                // of the JSON body.
                held.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 23\r\n\r\n{\"sendTelemetry\":false}".toByteArray())
            }
            // The answer arrives after the check has already ended, yet it is still expected to be
            // cached as false for this key.
            scan.waitFor { TelemetryCache.cachedSendTelemetry(scan.activity, "key-slow") == false }
        }
    }

    @Test
    fun flashlightTogglesTorchAndButtonColour() {
        val scan = start("key-off").scanning()
        val button = scan.views<ImageButton>().single()
        val colors = scan.activity.colors()
        // Each click toggles both the camera's flash mode and the button's fill between
        // activeColor and fillColor.
        button.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, scan.camera!!.parameters.flashMode)
        assertEquals(colors.activeColor, (button.background as GradientDrawable).color!!.defaultColor)
        button.performClick()
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, scan.camera!!.parameters.flashMode)
        assertEquals(colors.fillColor, (button.background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun refusedCameraPermissionEndsWithPermissionDenied() {
        val scan = start(grantCamera = false)
        assertEquals(Manifest.permission.CAMERA, shadowOf(scan.activity).lastRequestedPermission.requestedPermissions.single())
        // While the permission request is pending, even 30 simulated seconds must produce no
        // result.
        scan.advance(30)
        assertTrue(scan.results.isEmpty())
        // Request code 1 and the denial are handed to the activity the way the system would
        // deliver them.
        scan.activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("6103", scan.result().error)
        // No camera may have been opened after the refusal.
        assertNull(scan.camera)
    }

    @Test
    fun darkThemeColoursTheScreen() {
        val scan = start("key-off", theme = "dark").scanning()
        val dark = SdkTheme.getDarkTheme()
        // The root background and the text colours are compared with the dark theme's own values.
        assertEquals(dark.backgroundColor, (scan.activity.rootView().background as ColorDrawable).color)
        val texts = scan.views<TextView>()
        assertEquals(dark.textColor, texts.first().currentTextColor)
        assertEquals(dark.textColor, texts.single { it.text == "Close" }.currentTextColor)
    }

    @Test
    fun showErrorOpensErrorScreenAndCloseDeliversTheError() {
        val scan = start("key-unknown", showError = true)
        // With showError set, an error screen is started instead of the callback being called at
        // once.
        scan.waitFor { shadowOf(scan.activity).peekNextStartedActivity() != null }
        assertTrue(scan.results.isEmpty())
        // The error activity is built from the intent the check started, and results stays empty
        // until its Close is clicked.
        val errorScreen = Robolectric.buildActivity(LivenessErrorActivity::class.java, shadowOf(scan.activity).nextStartedActivity).setup()
        val texts = scan.views<TextView>(errorScreen.get().window.decorView)
        assertTrue(texts.any { it.text == "Unknown API key" })
        texts.single { it.text == "Close" }.performClick()
        assertEquals("4011", scan.results.single().error)
        errorScreen.destroy()
    }
}
