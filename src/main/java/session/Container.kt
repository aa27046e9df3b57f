package session

/** The components at hand, by their type. */
class Container(val components: Map<Class<*>, Any>) {
    /**
     * Null when no component is held under exactly that class.
     */
    fun get(type: Class<*>) = components[type]
}
