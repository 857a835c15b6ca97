package org.fensatra.sdk

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubApiServer

/**
 * The README's example: a host app under Robolectric starts the check through
 * VerySdk.startLivenessCheck (in ScanHarness) against the stand-in API server, the stand-in camera
 * is fed six frames, and the VeryResult that reaches the host's callback is printed.
 */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun run() {
        StubApiServer(mapOf("demo-key" to true)).use { server ->
            val scan = ScanHarness(VeryConfig("demo-key", server.baseUrl, "dark")) { println("VeryResult: $it") }
            scan.waitFor { scan.camera != null }
            scan.feed(90, 105, 120, 135, 150, 165)
            scan.waitFor { scan.results.isNotEmpty() }
            scan.controller.destroy()
        }
    }
}
