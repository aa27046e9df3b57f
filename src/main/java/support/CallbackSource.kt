/*
 * A stateless Source, told apart from ObservedValue by its type.
 */
package support

import camera.Source

class CallbackSource : Source
