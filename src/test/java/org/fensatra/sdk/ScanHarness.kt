/*
 * Starts a liveness check the way a host app does: a plain host activity calls
 * VerySdk.startLivenessCheck, and the intent it fires is built into a LivenessCheckActivity
 * controller through setup. Each VeryResult is added to results before the test's callback runs,
 * so it is recorded even when the callback throws. Helpers feed preview frames to the open camera,
 * walk the view tree, move the main-looper clock and poll until a condition holds.
 */
package org.fensatra.sdk

import android.Manifest
import android.animation.ValueAnimator
import android.app.Activity
import android.hardware.Camera
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import java.time.Duration
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowCamera

/** A liveness check started as a host app starts it, and what its callback got. */
@Suppress("DEPRECATION")
internal class ScanHarness(config: VeryConfig, showError: Boolean = false, grantCamera: Boolean = true, callback: (VeryResult) -> Unit = {}) {
    val results = mutableListOf<VeryResult>()
    val controller: ActivityController<LivenessCheckActivity>
    val activity: LivenessCheckActivity get() = controller.get()

    init {
        // Animations end at once, so running them does not move the clock past the deadlines.
        ValueAnimator.setDurationScale(0f)
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Granting before the start means the activity finds the permission already held; without
        // it the activity is expected to ask for the permission.
        if (grantCamera) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        // The camera shadow needs a registered back-facing camera, or the activity has no camera
        // to open.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        VerySdk.startLivenessCheck(host, config, showError) { results += it; callback(it) }
        // nextStartedActivity takes the intent that startLivenessCheck fired, so it can be read
        // only once.
        val intent = shadowOf(host).nextStartedActivity
        controller = Robolectric.buildActivity(LivenessCheckActivity::class.java, intent).setup()
    }

    val camera: Camera? get() = activity.cameraController()?.camera

    /** Feeds NV21 frames whose every pixel has the given brightness; gives their luma planes. */
    fun feed(vararg brightness: Int): List<ByteArray> {
        val size = camera!!.parameters.previewSize
        return brightness.map { value ->
            shadowOf(camera).invokePreviewCallback(ByteArray(size.width * size.height * 3 / 2) { value.toByte() })
            // The returned plane is just the first width×height bytes, the same part the stub
            // engine copies and digests.
            ByteArray(size.width * size.height) { value.toByte() }
        }
    }

    /** The views of type [T] on the screen. */
    inline fun <reified T : View> views(root: View = activity.rootView()): List<T> = allViews(root).filterIsInstance<T>()

    // Pre-order walk: the root first, then each child's subtree in child order, so first() is the
    // topmost view of a type.
    fun allViews(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { allViews(g.getChildAt(it)) } } ?: emptyList())

    // Runs main-looper tasks that fall due within the given span of simulated time, which is how
    // the deadlines are reached without waiting.
    fun advance(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Runs the main looper until [condition] holds, for at most ten seconds. */
    fun waitFor(condition: () -> Boolean) {
        // The limit is real wall time, because network and frame work run on other threads that
        // the simulated clock does not move.
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives those threads time to post work before the looper is idled
            // again.
            Thread.sleep(5)
        }
        // Checks once more after the loop, so a timeout fails the test with this message.
        assertTrue("condition not met in time", condition())
    }
}
