/*
 * Options for one capture stage, keyed by QUALITY and ROTATION.
 */
package camera

class CaptureStage(val options: Options) {

    class Options(val values: Map<String, Any>) {
        /**
         * Returns default only when the key is absent, because the map holds no null values.
         */
        fun retrieve(key: String, default: Any?): Any? = values[key] ?: default
    }

    companion object {
        const val QUALITY = "jpeg-quality"
        const val ROTATION = "rotation"
    }
}
