// Stand-in for Flutter's message channel, which no registry here serves.
package io.flutter.plugin.common

class BasicMessageChannel {
    interface Reply<T> {
        fun reply(reply: T)
    }
}
