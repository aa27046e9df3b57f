/*
 * Holds the CaptureHost whose node gives access to the capture pipeline.
 */
package camera

import app.pipeline.CaptureHost

class CaptureController(val host: CaptureHost)
