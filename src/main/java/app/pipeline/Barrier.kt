package app.pipeline

import java.util.concurrent.CountDownLatch

/** Lets waiting threads through once released. */
class Barrier : CountDownLatch(1) {
    /**
     * The count starts at one, so a single release lets every waiting thread through.
     */
    fun release() = countDown()
}
