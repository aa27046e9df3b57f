// Stand-in for Firebase messaging's intent handler, which no registry here serves.
package com.google.firebase.messaging

import android.content.Intent

class g_2 {
    var finished: Intent? = null

    /** Marks the handling of [intent] finished. */
    fun a(intent: Intent?) {
        finished = intent
    }
}
