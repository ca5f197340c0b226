// Stand-in for Flutter's event channel: registers its stream handler under its name on the messenger.
package j.a.c.a

import io.flutter.plugin.common.BinaryMessenger

class c_2(private val messenger: BinaryMessenger, private val name: String) {
    fun a(handler: d_2?) {
        messenger.streamHandlers[name] = handler
    }

    interface b {
        fun a(event: Any?)
    }

    interface d_2 {
        fun a(arguments: Any?)
        fun a(arguments: Any?, events: b?)
    }
}
