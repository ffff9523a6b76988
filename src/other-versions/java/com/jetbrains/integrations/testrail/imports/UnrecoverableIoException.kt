/*
 * An IOException subclass that carries only a message and no cause.
 */
package com.jetbrains.integrations.testrail.imports

import java.io.IOException

class UnrecoverableIoException(message: String) : IOException(message)
