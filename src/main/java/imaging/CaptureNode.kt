package imaging

import effects.GlProcessor

/** A capture node; [pipeline] is null until the pipeline is ready. */
class CaptureNode(val pipeline: Pipeline?) {
    /**
     * Its processor's renderer takes the snapshots for this node.
     */
    class Pipeline(val processor: GlProcessor)
}
