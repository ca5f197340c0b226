/*
 * Callback that StepService calls each time it saves the step count, resets included.
 */
package com.sydavik.lzyd.stepcount

interface StepListener {
    fun onStepChanged()
}
