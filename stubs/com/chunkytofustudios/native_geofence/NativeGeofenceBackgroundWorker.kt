// Stand-in for the geofence plug-in's background worker, which no registry here serves.
package com.chunkytofustudios.native_geofence

import work.WorkResult

class NativeGeofenceBackgroundWorker {
    var result: WorkResult? = null

    /** Finishes the worker with [result]. */
    fun d(result: WorkResult) {
        this.result = result
    }
}
