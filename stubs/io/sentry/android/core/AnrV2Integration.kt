// Stand-in for Sentry's Android ANR integration, which no registry here serves.
package io.sentry.android.core

class AnrV2Integration {
    class AnrV2Hint(val timestamp: Long)
}
