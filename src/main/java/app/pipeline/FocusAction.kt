package app.pipeline

/** Focus and metering at a point of the preview. */
class FocusAction(val x: Float, val y: Float)
