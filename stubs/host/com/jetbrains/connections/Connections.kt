// Stand-in for the host IDE's API (connections): only what the integration uses.
package com.jetbrains.connections

/** The settings of a connection to a service; serialized polymorphically, so it is not sealed. */
interface ConnectionSettings {
    val url: String
    val serviceId: String
}

/** The host's connections registry; the integration only receives it. */
interface ConnectionsService
