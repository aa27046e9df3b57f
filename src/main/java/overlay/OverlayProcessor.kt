/*
 * A GlProcessor subclass; each instance gets its own renderer and GL thread.
 */
package overlay

import effects.GlProcessor

class OverlayProcessor : GlProcessor()
