// Stand-in for Flutter's messenger: keeps the channels' handlers and plays the Dart side's listen and invokeMethod.
package io.flutter.plugin.common

import j.a.c.a.c_2

class BinaryMessenger {
    val streamHandlers = HashMap<String, c_2.d_2?>()
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        streamHandlers[channel]?.a(null, object : c_2.b {
            override fun a(event: Any?) = onEvent(event)
        })
    }

    fun invoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result)
    }
}
