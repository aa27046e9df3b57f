// Stand-in for Sentry's Android envelope cache, which no registry here serves.
package io.sentry.android.core.cache

import io.sentry.android.core.AnrV2Integration
import io.sentry.android.core.SentryAndroidOptions

class AndroidEnvelopeCache {
    var lastReportedAnr: Long? = null

    companion object {
        /** Keeps the hint's timestamp as the last reported ANR. */
        fun d(cache: AndroidEnvelopeCache?, options: SentryAndroidOptions?, hint: AnrV2Integration.AnrV2Hint) {
            cache!!.lastReportedAnr = hint.timestamp
        }
    }
}
