/*
 * An IOException subtype carrying only a message.
 */
package com.jetbrains.integrations.testrail.imports

import java.io.IOException

class UnrecoverableIoException(message: String) : IOException(message) { }
