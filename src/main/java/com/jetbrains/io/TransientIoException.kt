/*
 * Transient IOException whose null message falls back to the cause's message.
 */
package com.jetbrains.io

import java.io.IOException

class TransientIoException(message: String? = null, cause: IOException? = null) : IOException(message ?: cause?.message, cause)
