// Stand-in for Firebase messaging's request de-duplicator, which no registry here serves.
package com.google.firebase.messaging

import collections.IndexedMap

class j_2 {
    /** The requests in flight, by key. */
    val b = IndexedMap<Any?, Any?>()
}
