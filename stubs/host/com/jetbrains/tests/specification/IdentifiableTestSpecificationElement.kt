// Stand-in for the host IDE's API (test specification model): only what the integration uses.
package com.jetbrains.tests.specification

/**
 * Base of the specification elements: keeps a name, a type, the specification id and the metadata.
 * `equals`, `hashCode` and `toString` stay open for subclasses.
 */
abstract class IdentifiableTestSpecificationElement(
    val elementName: String,
    val elementType: String,
) : IdentifiableMetadataReceiver, MetadataProvider {

    private val entries = LinkedHashMap<String, String?>()

    /** The id given through [id], or null if none was given. */
    var specificationId: String? = null
        private set

    override fun id(id: String) {
        specificationId = id
    }

    override fun meta(vararg entries: Pair<String, String?>) {
        for ((key, value) in entries) this.entries[key] = value
    }

    override val metadata: Map<String, String?>
        get() = LinkedHashMap(entries)

    override fun toString(): String = "$elementType \"$elementName\""
}
