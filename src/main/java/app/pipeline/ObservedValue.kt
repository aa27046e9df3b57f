/*
 * A Source with no state of its own, passed around by identity.
 */
package app.pipeline

import camera.Source

class ObservedValue : Source
