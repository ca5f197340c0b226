// Stand-in for Flutter's messenger: keeps the channels' handlers and plays the Dart side's listen and invokeMethod.
package io.flutter.plugin.common

class BinaryMessenger {
    val streamHandlers = HashMap<String, EventChannel.StreamHandler?>()
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    fun listen(channel: String, onEvent: (Any?) -> Unit) {
        streamHandlers[channel]?.onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) = onEvent(event)
        })
    }

    fun invoke(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        // No handler leaves result unanswered; Flutter's Dart side gets MissingPluginException
        // instead.
        methodHandlers[channel]?.onMethodCall(MethodCall(method, arguments), result)
    }
}
