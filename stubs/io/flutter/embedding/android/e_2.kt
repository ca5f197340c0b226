// Stand-in for Flutter's host activity: creates the engine in onCreate and hands it to the configure hook b.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle

import io.flutter.embedding.engine.FlutterEngine

open class e_2 : Activity() {
    lateinit var flutterEngine: FlutterEngine

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        b(flutterEngine)
    }

    open fun b(flutterEngine: FlutterEngine) {}
}
