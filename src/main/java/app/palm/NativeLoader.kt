package app.palm

import org.fensatra.sdk.PalmNative

/**
 * Loads the native SDK library once per process.
 */
class NativeLoader {
    /**
     * Loads the JNI wrapper library, then the native library at [fatSoPath],
     * and marks [PalmNative] as loaded.
     *
     * @param fatSoPath absolute path on disk to the native library
     * @throws RuntimeException if the native library cannot be loaded
     */
    fun loadNativeLibrary(fatSoPath: String) {
        // Fast path without locking. The check is repeated inside the lock so two racing callers
        // load only once.
        if (PalmNative.isLoaded()) return
        synchronized(this) {
            if (PalmNative.isLoaded()) return
            try {
                // The wrapper library is loaded first, because nativeLoadGlobal is a native method
                // inside it.
                System.loadLibrary("verysdk")
                // A false result is turned into the same error type, so both failures surface as
                // one RuntimeException.
                if (!PalmNative().nativeLoadGlobal(fatSoPath)) {
                    throw UnsatisfiedLinkError("PalmAPISaas symbol resolution failed")
                }
            } catch (e: UnsatisfiedLinkError) {
                throw RuntimeException("native lib load failed: ${e.message}", e)
            }
            // Marked only after both steps succeed, so a failed load can be retried by a later
            // call.
            PalmNative.markLoaded()
        }
    }
}
