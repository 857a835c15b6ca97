/*
 * Ends an SDK activity with a result. Each entry point builds a VeryResult and passes it to
 * deliverResult. deliverResult first tells the activity if it implements ExitObserver. It then
 * takes the SDK callback from ExitCallbacks and clears that store, runs the optional local
 * callback and then the SDK callback, and finally sets the activity result and finishes the
 * activity. Throwables from the observer and from both callbacks are logged and swallowed, so
 * setResult and finish still run.
 */
package app.palm

import android.app.Activity
import android.content.Intent
import core.ErrorCode
import core.ErrorFactory
import log.Logger
import core.SdkError
import org.fensatra.sdk.VeryResult

internal object ExitHandler {

    @JvmStatic
    fun finishWithResult(activity: Activity, result: VeryResult) {
        deliverResult(activity, result, null)
    }

    @JvmStatic
    fun finishCancelled(activity: Activity) {
        val error = ErrorFactory.create(activity, ErrorCode.USER_CANCELLED)
        deliverResult(activity, VeryResult("cancelled", "", null, error.code, error.message), null)
    }

    @JvmStatic
    fun finishWithError(activity: Activity, error: SdkError) {
        deliverResult(activity, VeryResult("error", "", null, error.code, error.message), null)
    }

    @JvmStatic
    fun deliverResult(activity: Activity, result: VeryResult, callback: ((VeryResult) -> Unit)?) {
        (activity as? ExitObserver)?.let { observer ->
            try {
                observer.reportResult(result)
            } catch (t: Throwable) {
                Logger.warn("SDKExitHandler", "exit observer threw: ${t.javaClass.simpleName}: ${t.message}")
            }
        }
        val sdkCallback = ExitCallbacks.sdkCallback()
        // The SDK callback is read before clear(), so it still runs below even though
        // ExitCallbacks is emptied first.
        ExitCallbacks.clear()

        // Callbacks run before setResult/finish; a throwing callback does not
        // stop the activity from finishing.
        if (callback != null) {
            try {
                callback(result)
            } catch (t: Throwable) {
                Logger.error("SDKExitHandler", "local callback threw: ${t.javaClass.simpleName}: ${t.message}")
            }
        }
        if (sdkCallback != null) {
            try {
                sdkCallback(result)
            } catch (t: Throwable) {
                Logger.error("SDKExitHandler", "SDK callback threw: ${t.javaClass.simpleName}: ${t.message}")
            }
        }

        // Success is reported with RESULT_OK
        val resultCode = when (result.code) {
            "success" -> Activity.RESULT_OK
            "cancelled" -> Activity.RESULT_CANCELED
            else -> Activity.RESULT_CANCELED
        }

        // Extras are added only when present: an empty userId, a null signedToken or a null error
        // leaves that key out of the intent.
        val intent = Intent().apply {
            if (result.userId.isNotEmpty()) putExtra("user_id", result.userId)
            if (result.signedToken != null) putExtra("signed_token", result.signedToken)
            if (result.error != null) putExtra("error", result.error)
        }
        activity.setResult(resultCode, intent)
        activity.finish()
    }
}
