package camera

/** A surface that is handed over later. */
class DeferredSurface
