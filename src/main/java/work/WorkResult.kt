package work

/** A worker's success result. */
class WorkResult
