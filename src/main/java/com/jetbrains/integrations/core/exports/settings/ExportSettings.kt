package com.jetbrains.integrations.core.exports.settings

import com.jetbrains.connections.ConnectionSettings

/**
 * Settings of an export: at least the connection to export to.
 */
interface ExportSettings {
    val connection: ConnectionSettings
}
