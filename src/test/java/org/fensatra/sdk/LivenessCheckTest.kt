package org.fensatra.sdk

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.StubApiServer

@RunWith(RobolectricTestRunner::class)
class LivenessCheckTest {
    private val server = StubApiServer(mapOf("key-on" to true, "key-off" to false))

    @After
    fun stop() = server.close()

    @Test
    fun startedCheckFedWithFramesEndsInSuccessToken() {
        val scan = ScanHarness(VeryConfig("key-off", server.baseUrl))
        scan.waitFor { scan.camera != null }
        scan.feed(100, 110, 120, 130, 140, 150)
        scan.waitFor { scan.results.isNotEmpty() }
        val result = scan.results.single()
        assertEquals("success", result.code)
        assertEquals(2, shadowOf(scan.activity).resultCode)
        assertEquals(result.signedToken, shadowOf(scan.activity).resultIntent.getStringExtra("signed_token"))
    }
}
