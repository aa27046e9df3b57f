/*
 * Raised for a closed surface; surface names the DeferredSurface concerned.
 */
package camera

class SurfaceClosedException(message: String, val surface: DeferredSurface) : Exception(message)
