// Stand-in for the host IDE's API (collection helpers): only what the integration uses.
package com.jetbrains.collections

import java.util.Collections

/** A read-only copy, in the same order. */
fun <T> Iterable<T>.toUnmodifiableList(): List<T> = Collections.unmodifiableList(toCollection(ArrayList()))

/** A read-only copy that keeps the iteration order. */
fun <K, V> Map<out K, V>.toUnmodifiableMap(): Map<K, V> = Collections.unmodifiableMap(LinkedHashMap<K, V>(this))

/** A read-only copy that keeps the iteration order. */
fun <T> Iterable<T>.toUnmodifiableSet(): Set<T> = Collections.unmodifiableSet(toCollection(LinkedHashSet()))
