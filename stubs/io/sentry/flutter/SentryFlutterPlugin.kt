// Stand-in for Sentry's Flutter plug-in, which no registry here serves.
package io.sentry.flutter

import io.flutter.plugin.common.MethodChannel
import io.sentry.IScope
import io.sentry.android.core.SentryAndroidOptions

class SentryFlutterPlugin {
    companion object {
        fun a(key: String?, result: MethodChannel.Result?, scope: IScope) {
            scope.removeTag(key!!)
            result!!.success("")
        }

        fun b(plugin: SentryFlutterPlugin?, arguments: Map<String, Any>, options: SentryAndroidOptions) {
            options.dsn = arguments["dsn"] as String?
            options.environment = arguments["environment"] as String?
        }
    }
}
