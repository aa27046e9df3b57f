package futures

/** Hands a [Completer] to work that completes it later; returns a debug tag. */
interface CompleterResolver {
    /**
     * Returns a debug tag; when called through toFuture, a throw fails the future.
     */
    fun attach(completer: Completer): Any?
}
