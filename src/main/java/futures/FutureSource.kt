package futures

import results.FutureResult

/** The future that a [Completer] completes. */
class FutureSource : FutureResult()
