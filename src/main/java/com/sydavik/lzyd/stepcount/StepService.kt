/*
 * A bound service that registers for the step detector in onCreate and unregisters in onDestroy.
 * Each detected step reads the stored count, adds one and saves it; reset saves zero. Both paths
 * then notify the single StepListener, which clients set through the instance that StepBinder
 * returns.
 */
package com.sydavik.lzyd.stepcount

import android.app.Service
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Binder
import android.os.IBinder

/**
 * Counts detected steps while it runs. The count is kept as a String under "steps" in
 * "relevant_data", where MainActivity and VideoHandler read it.
 */
class StepService : Service(), SensorEventListener {
    private var stepListener: StepListener? = null
    private val preferences by lazy { getSharedPreferences("relevant_data", Context.MODE_PRIVATE) }
    private val sensorManager by lazy { getSystemService(Context.SENSOR_SERVICE) as SensorManager }

    inner class StepBinder : Binder() {
        fun getService(): StepService = this@StepService
    }

    override fun onCreate() {
        super.onCreate()
        sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR), SensorManager.SENSOR_DELAY_NORMAL)
    }

    /**
     * Each bind creates a new binder, but every one of them leads back to this service.
     */
    override fun onBind(intent: Intent): IBinder = StepBinder()

    override fun onDestroy() {
        sensorManager.unregisterListener(this)
        super.onDestroy()
    }

    fun setStepListener(listener: StepListener) {
        stepListener = listener
    }

    fun reset() = saveSteps(0)

    private fun saveSteps(steps: Int) {
        // apply writes to disk later, but reads in this process see the new value at once, so
        // quick successive steps still count up from each other.
        preferences.edit().putString("steps", steps.toString()).apply()
        stepListener?.onStepChanged()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The detector reports 1.0 for each detected step.
        if (event.values[0] == 1.0f) {
            // A missing key counts from "0", so the first step saves "1"; a stored value that is
            // not an integer makes toInt throw.
            saveSteps(preferences.getString("steps", "0")!!.toInt() + 1)
        }
    }

    override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {}
}
