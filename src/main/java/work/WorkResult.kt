package work

import results.FutureResult

/** A worker's result: a success, or one that carries the [failure] that ended the work. */
class WorkResult(val failure: FutureResult? = null)
