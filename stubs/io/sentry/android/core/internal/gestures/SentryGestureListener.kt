// Stand-in for Sentry's Android gesture listener, which no registry here serves.
package io.sentry.android.core.internal.gestures

import io.sentry.IScope
import io.sentry.ITransaction

class SentryGestureListener {
    var activeTransaction: ITransaction? = null

    companion object {
        fun a(scope: IScope, transaction: ITransaction?, listener: SentryGestureListener) {
            listener.activeTransaction = transaction
            scope.setTransaction(transaction)
        }

        /** Clears the scope's transaction when [current] is the listener's active one. */
        fun d(scope: IScope?, current: ITransaction?, listener: SentryGestureListener) {
            if (current == listener.activeTransaction) scope!!.clearTransaction()
        }
    }
}
