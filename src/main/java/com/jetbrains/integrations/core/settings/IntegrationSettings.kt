package com.jetbrains.integrations.core.settings

import com.jetbrains.connections.ConnectionSettings

/**
 * Integration settings.
 */
interface IntegrationSettings {
    /**
     * Connection settings
     */
    val connection: ConnectionSettings
}
