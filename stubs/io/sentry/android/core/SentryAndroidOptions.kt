// Stand-in for Sentry's Android options, which no registry here serves.
package io.sentry.android.core

import io.sentry.SentryOptions

class SentryAndroidOptions : SentryOptions()
