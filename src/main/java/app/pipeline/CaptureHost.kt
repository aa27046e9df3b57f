/*
 * Wraps the CaptureNode through which a CaptureController reaches the capture pipeline.
 */
package app.pipeline

import imaging.CaptureNode

class CaptureHost(val node: CaptureNode)
