// Stand-in for the lifetime library (com.jetbrains.rd.util.lifetime): only what the integration uses.
package com.jetbrains.rd.util.lifetime

/** How long some work may go on. [Eternal] never ends. */
class Lifetime {
    companion object {
        val Eternal: Lifetime = Lifetime()
    }
}

/** True while the lifetime lasts; always for [Lifetime.Eternal]. */
val Lifetime.isAlive: Boolean
    get() = true
