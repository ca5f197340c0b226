// Stand-in for the Flutter engine: it only holds the messenger that its channels use.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Takes no Context, unlike Flutter's engine, which requires one.
 */
class FlutterEngine {
    val dartExecutor = BinaryMessenger()
}
