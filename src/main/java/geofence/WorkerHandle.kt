/*
 * Holds a background geofence worker, which may be null.
 */
package geofence

import com.chunkytofustudios.native_geofence.NativeGeofenceBackgroundWorker

class WorkerHandle(val worker: NativeGeofenceBackgroundWorker?)
