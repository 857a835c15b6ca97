/*
 * Unit tests for single SDK parts: the native library loader, palm capture on frames built in
 * place, VeryConfig parcelling, theme choice and score averaging. They run under Robolectric, so
 * PalmNative is served by the ShadowPalmNative engine instead of a native library.
 */
package org.fensatra.sdk

import android.os.Parcel
import app.palm.CameraFrame
import app.palm.NativeLoader
import app.palm.PalmCapture
import app.palm.ScoreUtils
import app.palm.SdkTheme
import app.palm.VeryConfigCreator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkPartsTest {
    @Test
    fun nativeLoaderRefusesWrongEngineThenLoadsOnce() {
        // The flag is process-wide: start this sandbox's copy unloaded.
        PalmNative::class.java.getDeclaredField("loaded").apply { isAccessible = true }.setBoolean(null, false)
        // A library with another file name is refused with an exception and leaves the engine not
        // loaded.
        assertThrows(RuntimeException::class.java) { NativeLoader().loadNativeLibrary("/data/app/lib/libOther.so") }
        assertFalse(PalmNative.isLoaded())
        NativeLoader().loadNativeLibrary("/data/app/lib/libPalmAPISaas.so")
        assertTrue(PalmNative.isLoaded())
        // Once loaded, loading another file name no longer throws, so only the first load is
        // checked.
        NativeLoader().loadNativeLibrary("/data/app/lib/libOther.so")
    }

    @Test
    fun enrollmentReturnsCaptureOnlyForExpectedSide() {
        // Six changing frames, brighter on the left: liveness passes and the right hand (1) is
        // captured as the frames run out, which stops scanning.
        fun enroll(expectedSide: Int): String? {
            val native = PalmNative()
            // Each 4×4 frame has columns 0–1 at 150+n and columns 2–3 at 60. For n=0 the mean is
            // 105, well lit, and the left share is 150/210 ≈ 0.71, which is at least 0.5.
            val frames = ArrayDeque((0 until 6).map { n -> CameraFrame(ByteArray(16) { i -> (if (i % 4 < 2) 150 + n else 60).toByte() }, 4, 4) })
            val capture = PalmCapture(native, "bm9uY2U=", false, 0)
            // Starts the engine's capture with the decoded nonce directly, before any frame is
            // processed.
            native.nativeCapture(1, 4, 0, capture.decodeNonce())
            return capture.processFrames(1, 2, 3, false, expectedSide, { frames.isNotEmpty() }, { frames.removeFirstOrNull() }, {})
        }
        assertNotNull(enroll(1))
        assertNull(enroll(0))
    }

    @Test
    fun veryConfigParcelsThroughItsCreator() {
        val config = VeryConfig("key", "http://127.0.0.1:1", "dark", "app://done", cancelEnabled = false)
        val parcel = Parcel.obtain()
        config.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        // Reading the parcel back from position 0 through VeryConfigCreator must give an equal
        // config.
        assertEquals(config, VeryConfigCreator.createFromParcel(parcel))
        parcel.recycle()
    }

    @Test
    fun themeFollowsNameElseSystemNightMode() {
        val context = RuntimeEnvironment.getApplication()
        assertSame(SdkTheme.getLightTheme(), SdkTheme.resolveTheme(context, "light"))
        assertSame(SdkTheme.getDarkTheme(), SdkTheme.resolveTheme(context, "dark"))
        // The name is matched case-sensitively, so "Dark" does not select the dark theme.
        assertSame(SdkTheme.getLightTheme(), SdkTheme.resolveTheme(context, "Dark"))
        RuntimeEnvironment.setQualifiers("+night")
        // With no name, the night qualifier decides the theme.
        assertSame(SdkTheme.getDarkTheme(), SdkTheme.resolveTheme(RuntimeEnvironment.getApplication(), null))
    }

    @Test
    fun scoresAverageAndPassAtInclusiveThreshold() {
        // (30 + 50 + 40) / 3 = 40, and 40 passes because the threshold is inclusive, while 39.99
        // does not.
        val average = ScoreUtils.averageScore(arrayListOf(30.0, 50.0, 40.0))
        assertEquals(40.0, average!!, 0.0)
        assertTrue(ScoreUtils.isPassing(average))
        assertFalse(ScoreUtils.isPassing(39.99))
        // An empty list has no average and gives null, which never passes.
        assertNull(ScoreUtils.averageScore(arrayListOf()))
        assertFalse(ScoreUtils.isPassing(null))
    }
}
