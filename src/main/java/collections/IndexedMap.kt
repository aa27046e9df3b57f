package collections

/** A map that keeps its insertion order. */
class IndexedMap<K, V> : LinkedHashMap<K, V>()
