// Stand-in for the lifetime library (com.jetbrains.rd.util.lifetime): only what the integration uses.
package com.jetbrains.rd.util.lifetime

/** How long some work may go on. [Eternal] never ends; a [LifetimeDefinition] ends when terminated. */
open class Lifetime {
    internal open val alive: Boolean
        get() = true

    companion object {
        val Eternal: Lifetime = Lifetime()
    }
}

/** A lifetime that ends when [terminate] is called. */
class LifetimeDefinition : Lifetime() {
    @Volatile
    private var terminated = false

    override val alive: Boolean
        get() = !terminated

    fun terminate() {
        terminated = true
    }
}

/** True until the lifetime is terminated. */
val Lifetime.isAlive: Boolean
    get() = alive
