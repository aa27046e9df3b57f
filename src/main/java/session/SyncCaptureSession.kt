/*
 * A capture session type that has no state or methods of its own.
 */
package session

class SyncCaptureSession
