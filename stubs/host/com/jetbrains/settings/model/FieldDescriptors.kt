// Stand-in for the host IDE's API (settings fields): only what the integration uses.
package com.jetbrains.settings.model

enum class FieldDescriptorType { String, Integer }

/** Describes one settings field. [defaultValue] is evaluated on every call. */
interface FieldDescriptor {
    val group: String
    val name: String
    val description: String
    val type: FieldDescriptorType
    val isSensitive: Boolean
    val defaultValue: () -> Any?
}

open class BasicFieldDescriptor(
    override val group: String,
    override val name: String,
    override val description: String,
    override val type: FieldDescriptorType,
    override val isSensitive: Boolean = false,
    override val defaultValue: () -> Any? = { null },
) : FieldDescriptor {
    override fun toString(): String = "$group/$name"
}
