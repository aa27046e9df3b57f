/*
 * Builds a component from the Container of components already available.
 */
package components

import session.Container

interface ComponentFactory {
    fun create(container: Container): Any?
}
