// Stand-in for the host IDE's API (test specification model): only what the integration uses.
package com.jetbrains.tests.specification

/** An element whose metadata can be read. */
interface MetadataProvider {
    /** The stored entries, in the order their keys were first given. */
    val metadata: Map<String, String?>
}

/** An element that takes metadata entries. */
interface MetadataReceiver {
    /** Stores each entry; a later entry with the same key replaces the earlier value. */
    fun meta(vararg entries: Pair<String, String?>)
}

/** A metadata receiver that also takes a specification id, e.g. `"CASE-7"`. */
interface IdentifiableMetadataReceiver : MetadataReceiver {
    fun id(id: String)
}

/** A metadata key whose value is an integer. */
class MetadataIntKey(val name: String)

/** The value under this key as an `Int`, or null when it is missing or not a number. */
fun MetadataIntKey.getValueFrom(provider: MetadataProvider): Int? = provider.metadata[name]?.trim()?.toIntOrNull()
