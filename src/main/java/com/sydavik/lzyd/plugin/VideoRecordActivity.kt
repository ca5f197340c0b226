/*
 * Shows a preview surface with a Stop button and records camera video with sound to an MP4 in the
 * cache folder. Recording is tied to the surface: its creation builds and starts the
 * MediaRecorder, and its destruction releases it. Stop stops the recorder, returns RESULT_OK with
 * the file's uri and finishes.
 */
package com.sydavik.lzyd.plugin

import android.app.Activity
import android.content.Intent
import android.media.MediaRecorder
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.FrameLayout

import java.io.File

/**
 * Records camera video into the cache folder while the preview shows. Stop finishes with the
 * file's uri as the "video_uri" extra.
 */
class VideoRecordActivity : Activity(), SurfaceHolder.Callback {
    private var recorder: MediaRecorder? = null
    /**
     * Named on first use, normally in surfaceCreated, so the recorder and the returned uri share
     * one file per activity instance.
     */
    private val file by lazy { File(cacheDir, "video_${System.currentTimeMillis()}.mp4") }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preview = SurfaceView(this)
        preview.holder.addCallback(this)
        val stop = Button(this)
        stop.text = "Stop"
        stop.setOnClickListener { stopRecording() }
        val layout = FrameLayout(this)
        layout.addView(preview)
        // -2 is WRAP_CONTENT, so the button keeps its own size at the bottom centre, over the
        // preview.
        layout.addView(stop, FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        setContentView(layout)
    }

    // Recording starts once the preview surface exists, as MediaRecorder draws the preview on it.
    override fun surfaceCreated(holder: SurfaceHolder) {
        // The setters run in the order MediaRecorder requires. If prepare or start throws,
        // recorder stays null, because the assignment never happens.
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.CAMCORDER)
            setVideoSource(MediaRecorder.VideoSource.CAMERA)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setVideoEncoder(MediaRecorder.VideoEncoder.H264)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setOutputFile(file.absolutePath)
            setPreviewDisplay(holder.surface)
            prepare()
            start()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    /**
     * Releasing without stop: if Stop was never pressed, the recording is cut here and no result
     * is set.
     */
    override fun surfaceDestroyed(holder: SurfaceHolder) {
        recorder?.release()
        recorder = null
    }

    private fun stopRecording() {
        // If the surface never came up, recorder is null and the uri is still returned, for a file
        // that was never written.
        recorder?.stop()
        setResult(RESULT_OK, Intent().putExtra("video_uri", Uri.fromFile(file).toString()))
        finish()
    }
}
