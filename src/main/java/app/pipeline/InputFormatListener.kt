/*
 * Callback that receives the new InputInfo when the input format changes.
 */
package app.pipeline

interface InputFormatListener {
    fun onInputChanged(info: InputInfo)
}
