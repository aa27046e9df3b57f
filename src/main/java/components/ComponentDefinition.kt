/*
 * Holds the factory that builds one component.
 */
package components

class ComponentDefinition(val factory: ComponentFactory)
