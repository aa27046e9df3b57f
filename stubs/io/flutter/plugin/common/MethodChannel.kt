// Stand-in for Flutter's method channel, which no registry here serves.
package io.flutter.plugin.common

class MethodChannel {
    /**
     * Only success here, while Flutter's Result also has error and notImplemented.
     */
    interface Result {
        fun success(result: Any?)
    }
}
