/*
 * A surface request whose Spec reports whether YUV is supported.
 */
package app.pipeline

class RequestedSurface(val spec: Spec) {
    class Spec(private val yuv: Boolean) {
        fun supportsYuv() = yuv
    }
}
