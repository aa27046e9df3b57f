/*
 * Receives a Source whenever that source reports a change.
 */
package camera

interface SourceListener {
    fun onSourceChanged(source: Source)
}
