// Stand-in for the host IDE's API (Base64 helpers): only what the integration uses.
package com.jetbrains

import java.util.Base64

/** The UTF-8 bytes of this text in standard Base64. */
fun String.base64Encode(): String = Base64.getEncoder().encodeToString(toByteArray(Charsets.UTF_8))

/** The UTF-8 text whose standard Base64 form is [encoded]. */
fun base64Decode(encoded: String): String = String(Base64.getDecoder().decode(encoded), Charsets.UTF_8)
