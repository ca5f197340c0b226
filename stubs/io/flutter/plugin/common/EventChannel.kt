// Stand-in for Flutter's event channel: registers its stream handler under its name on the messenger.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streamHandlers[name] = handler
    }

    /**
     * Lacks Flutter's error and endOfStream methods.
     */
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onCancel(arguments: Any?)
        fun onListen(arguments: Any?, events: EventSink?)
    }
}
