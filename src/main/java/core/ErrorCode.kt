package core

/** SDK error codes, each with the code reported to the host and its default message. */
enum class ErrorCode(val code: String, val message: String) {
    SDK_API_KEY_INVALID("6101", "The SDK API key is missing or invalid"),
    USER_CANCELLED("6102", "The user cancelled the liveness check"),
    CAMERA_PERMISSION_DENIED("6103", "Camera permission was denied"),
    CAPTURE_FAILED("6104", "The palm capture failed"),
    NATIVE_LIB_DOWNLOAD_FAILED("6105", "The palm engine could not be loaded"),
    LIVENESS_TIMEOUT("6107", "The liveness check timed out"),
}
