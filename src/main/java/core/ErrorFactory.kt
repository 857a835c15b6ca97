package core

import android.content.Context

/** Builds [SdkError]s from the SDK's own codes or from a server's code and message. */
object ErrorFactory {
    fun create(context: Context, errorCode: ErrorCode): SdkError = SdkError(errorCode.code, errorCode.message)

    fun create(context: Context, code: Int, message: String): SdkError = SdkError(code.toString(), message)
}
