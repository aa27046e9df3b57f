/*
 * Logs a failed GL task's error under the GlProcessor tag, and nothing is rethrown.
 */
package scheduling

import logging.Logger

class FailureCallback(val kind: Int) {
    fun onFailure(error: Throwable) {
        Logger.debug("GlProcessor", "GL task failed: " + error)
    }
}
