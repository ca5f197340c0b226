/*
 * Drives MainActivity under Robolectric as Dart would: start() builds an activity and subscribes
 * to its event channel, and call() invokes its method channel. Both record what comes back in
 * shared lists. Sensor readings are injected through the shadow SensorManager, and other
 * components through shadows of the app and the activity. Each test then asserts the exact
 * sequence of events and answers.
 */
package com.sydavik.lzyd

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.view.SurfaceView
import android.view.ViewGroup
import android.widget.Button

import androidx.test.platform.app.InstrumentationRegistry

import com.sydavik.lzyd.plugin.VideoRecordActivity
import com.sydavik.lzyd.stepcount.StepService
import com.sydavik.lzyd.util.PrefsHelper

import io.flutter.plugin.common.MethodChannel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.SensorEventBuilder

import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    /**
     * Shared by every activity a test starts, so a second start() appends to the same lists.
     */
    private val events = ArrayList<Any?>()
    private val answers = ArrayList<Any?>()

    // Starts the app and listens on its event channel, as the Dart side does.
    private fun start(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Comes after setup(), since the messenger drops a listen on a channel that has no handler
        // yet.
        activity.flutterEngine.dartExecutor.listen("io.flutter.plugins.UtilsPlugin/event") { events.add(it) }
        return activity
    }

    /**
     * Answers are appended in call order; a method that has not answered yet, such as recordVideo,
     * adds nothing.
     */
    private fun MainActivity.call(method: String, arguments: Any? = null) =
        flutterEngine.dartExecutor.invoke("io.flutter.plugins.UtilsPlugin", method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { answers.add(result) }
            override fun notImplemented() { answers.add("not implemented") }
        })

    private fun sensor(type: Int) = SensorBuilder.newBuilder().setType(type).build().also { sensors.addSensor(it) }

    private fun send(sensor: Sensor, value: Float) =
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, floatArrayOf(value)).build())

    @Test
    fun startServesBothChannels() {
        val activity = start()
        // The sink exists right after start(), because start() has already listened.
        assertNotNull(activity.eventSink)
        activity.call("getSteps")
        activity.call("unknown")
        // getSteps answers "0" when nothing is stored, and an unknown method gets notImplemented.
        assertEquals(listOf("0", "not implemented"), answers)
    }

    @Test
    fun sendsTheDaysTotalFromTheStepCounter() {
        val counter = sensor(Sensor.TYPE_STEP_COUNTER)
        val detector = sensor(Sensor.TYPE_STEP_DETECTOR)
        val activity = start()
        send(counter, 100f) // the first reading only sets the baseline
        send(counter, 130f)
        send(counter, 10f) // below the baseline: the device restarted
        // Answered before the pause, with the last raw counter value.
        activity.call("getDeviceSteps")
        // Paused, it hears no sensor; started again, a step before the first count keeps the baseline.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity)
        send(counter, 15f)
        start()
        send(detector, 1f)
        send(counter, 20f)
        // 0 at the baseline, 30 for 130 minus 100, 40 once the restarted counter's 10 is added, 40
        // again from the second activity, and 50 when 20 is 10 past the kept baseline of 10; the
        // 15 sent while paused adds nothing.
        assertEquals(listOf(0, 30, 40, 40, 50), events)
        assertEquals(listOf(10), answers)
    }

    @Test
    fun aNewDayZeroesTheStoredSteps() {
        // A past step_date with non-zero counts stands for data left from an earlier day.
        PrefsHelper.put(app, "step_date", "2000-0-1")
        PrefsHelper.put(app, "step_count_device", 500)
        PrefsHelper.put(app, "STEP_COUNT_APP", 20)
        val activity = start()
        // Starting on a new day rewrites the date and zeroes both counts.
        assertNotEquals("2000-0-1", PrefsHelper.get(app, "step_date", ""))
        assertEquals(0, PrefsHelper.get(app, "step_count_device", -1))
        assertEquals(0, PrefsHelper.get(app, "STEP_COUNT_APP", -1))
        // The same day keeps them.
        PrefsHelper.put(app, "STEP_COUNT_APP", 20)
        activity.checkNewDay()
        assertEquals(20, PrefsHelper.get(app, "STEP_COUNT_APP", -1))
    }

    @Test
    fun stepServiceIsStartedResetAndStoppedFromDart() {
        val detector = sensor(Sensor.TYPE_STEP_DETECTOR)
        val activity = start()
        // Built by hand and handed to the shadow app, so binding from the activity connects to
        // this very instance.
        val service = Robolectric.buildService(StepService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, StepService::class.java), service.onBind(Intent()))
        activity.call("startStepCount")
        // Runs pending main-looper work so the start and bind complete before steps are sent.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(StepService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        send(detector, 1f)
        send(detector, 1f)
        activity.call("resetStepCount")
        activity.call("stopStepCount")
        // Only the String events come from the service's saved count: two steps, then the reset.
        // The Int events from the counter path are filtered out.
        assertEquals(listOf("1", "2", "0"), events.filterIsInstance<String>())
        assertEquals(StepService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun recordedVideoUriReachesDart() {
        val activity = start()
        activity.call("recordVideo")
        // recordVideo has only started the recorder for result; Dart has no answer yet.
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(30000, request.requestCode)
        val recorder = Robolectric.buildActivity(VideoRecordActivity::class.java, request.intent).setup().get()
        // The content root's first child is the FrameLayout, holding the preview and then the Stop
        // button.
        val views = recorder.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        val holder = shadowOf(views.getChildAt(0) as SurfaceView).fakeSurfaceHolder
        // Robolectric creates no real surface, so the callbacks are fired by hand to start
        // recording.
        holder.callbacks.forEach { it.surfaceCreated(holder) }
        (views.getChildAt(1) as Button).performClick()
        val result = shadowOf(recorder)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // A cancelled result must leave the pending call unanswered.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null)
        assertEquals(emptyList<Any?>(), answers)
        shadowOf(activity).receiveResult(request.intent, result.resultCode, result.resultIntent)
        val uri = result.resultIntent.getStringExtra("video_uri")!!
        assertTrue(uri.startsWith("file://" + recorder.cacheDir.path) && uri.endsWith(".mp4"))
        assertEquals(listOf(uri), answers)
    }

    @Test
    fun installApkViewsTheFileThroughTheProvider() {
        val activity = start()
        // A path under cacheDir, which the provider exposes under its cache root.
        activity.call("installApk", mapOf("path" to File(activity.cacheDir, "app.apk").path))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.sydavik.lzyd.fileProvider/cache/app.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        // The installer needs read permission on the content uri.
        assertNotEquals(0, intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Outside the provider's roots nothing starts.
        activity.call("installApk", mapOf("path" to "/outside/app.apk"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Each installApk call answers null, including the one that started nothing.
        assertEquals(listOf(null, null), answers)
    }
}
