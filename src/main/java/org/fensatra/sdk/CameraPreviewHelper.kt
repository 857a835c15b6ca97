package org.fensatra.sdk

import android.hardware.Camera
import android.view.SurfaceHolder
import app.palm.CameraFrame
import java.util.concurrent.LinkedBlockingQueue

/**
 * The scanning camera: hands its preview frames (NV21, at the preview size) to the capture
 * worker, takes each buffer back once the frame is processed, and switches the torch.
 */
@Suppress("DEPRECATION")
class CameraPreviewHelper(private val readyCheck: () -> Boolean) {
    internal var camera: Camera? = null
        private set
    private val frames = LinkedBlockingQueue<CameraFrame>()

    /** Opens the back camera and starts its preview on [display]; false when there is none. */
    fun open(display: SurfaceHolder): Boolean {
        val cam = Camera.open() ?: return false
        val size = cam.parameters.previewSize
        repeat(BUFFERS) { cam.addCallbackBuffer(ByteArray(size.width * size.height * 3 / 2)) }
        cam.setPreviewCallbackWithBuffer { data, _ -> frames.offer(CameraFrame(data, size.width, size.height)) }
        cam.setPreviewDisplay(display)
        cam.startPreview()
        camera = cam
        return true
    }

    /** The oldest preview frame not yet processed, or null. */
    fun nextFrame(): CameraFrame? = frames.poll()

    /** Gives a processed frame's buffer back to the camera. */
    @Synchronized
    fun recycle(frame: CameraFrame) {
        camera?.addCallbackBuffer(frame.bytes)
    }

    fun turnTorchOn() = setFlashMode(Camera.Parameters.FLASH_MODE_TORCH)

    fun turnTorchOff() = setFlashMode(Camera.Parameters.FLASH_MODE_OFF)

    /** Turns the torch back on after a pause when the ready check asks for it. */
    fun resume() {
        if (readyCheck()) turnTorchOn()
    }

    @Synchronized
    fun release() {
        camera?.apply {
            setPreviewCallbackWithBuffer(null)
            stopPreview()
            release()
        }
        camera = null
        frames.clear()
    }

    @Synchronized
    private fun setFlashMode(mode: String) {
        val cam = camera ?: return
        cam.parameters = cam.parameters.apply { flashMode = mode }
    }

    private companion object {
        const val BUFFERS = 3
    }
}
