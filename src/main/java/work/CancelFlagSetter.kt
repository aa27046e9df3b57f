package work

import java.util.concurrent.atomic.AtomicBoolean

/** Sets the flag when run; both kinds do the same. */
class CancelFlagSetter(val flag: AtomicBoolean, val kind: Int) : Runnable {
    /**
     * Running it twice still leaves the flag true.
     */
    override fun run() = flag.set(true)
}
