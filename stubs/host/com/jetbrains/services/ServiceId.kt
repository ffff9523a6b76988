// Stand-in for the host IDE's API (service ids): only what the integration uses.
package com.jetbrains.services

/** The id under which a service registers, as a plain string. */
@Suppress("FunctionName")
fun ServiceId(id: String): String = id
