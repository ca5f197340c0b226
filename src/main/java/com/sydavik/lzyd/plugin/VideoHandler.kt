/*
 * Routes calls from one Flutter method channel. Step calls go to the optional StepCallback, and
 * install and recording go to MainActivity. Step queries answer at once from preferences and
 * deviceSteps, which other code sets. Only recordVideo answers later: its Result is kept until
 * onVideoRecorded completes and clears it. Instances come from create, which also registers them
 * on the channel.
 */
package com.sydavik.lzyd.plugin

import android.content.Intent
import android.content.SharedPreferences

import com.sydavik.lzyd.MainActivity

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/** Serves the method channel "io.flutter.plugins.UtilsPlugin": step service control, video recording and APK install. */
class VideoHandler private constructor(
    private val activity: MainActivity,
    private val stepCallback: StepCallback?,
) : MethodChannel.MethodCallHandler {
    /**
     * Null until set; getSteps then answers "0", the same as for an absent key.
     */
    var preferences: SharedPreferences? = null
    var deviceSteps: Int = 0
    // The "recordVideo" call waits here until MainActivity hands on the recording's result.
    private var videoResult: MethodChannel.Result? = null

    interface StepCallback {
        fun onStart()
        fun onReset()
        fun onStop()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // installApk needs a path argument; without one, the !! throws before any answer is sent.
        when (call.method) {
            "startStepCount" -> stepCallback?.onStart()
            "stopStepCount" -> stepCallback?.onStop()
            "resetStepCount" -> stepCallback?.onReset()
            "installApk" -> activity.installApk(activity, call.argument<String>("path")!!)
            "getSteps" -> return result.success(preferences?.getString("steps", "0") ?: "0")
            "getDeviceSteps" -> return result.success(deviceSteps)
            "recordVideo" -> {
                // A second recordVideo before the first result replaces this Result, so only the
                // latest caller is answered.
                videoResult = result
                // Returning skips the shared success(null) below; the answer comes through
                // onVideoRecorded instead.
                return activity.startActivityForResult(Intent(activity, VideoRecordActivity::class.java), 30000)
            }
            else -> return result.notImplemented()
        }
        // Only the step and install branches reach here; with no StepCallback, the step calls
        // still answer null.
        result.success(null)
    }

    fun onVideoRecorded(uri: String?) {
        // With nothing pending this does nothing; clearing makes each kept Result answered at most
        // once.
        videoResult?.success(uri)
        videoResult = null
    }

    companion object {
        fun create(activity: MainActivity, messenger: BinaryMessenger, stepCallback: StepCallback?): VideoHandler {
            val handler = VideoHandler(activity, stepCallback)
            MethodChannel(messenger, "io.flutter.plugins.UtilsPlugin").setMethodCallHandler(handler)
            return handler
        }
    }
}
