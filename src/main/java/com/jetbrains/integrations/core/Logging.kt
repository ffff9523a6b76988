package com.jetbrains.integrations.core

import org.apache.log4j.Logger

/**
 * Logger shared by the integrations.
 */
val LOGGER: Logger = Logger.getLogger("com.jetbrains.integrations")
