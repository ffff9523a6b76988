/*
 * Declares connection and import field descriptors, and turns values keyed by descriptors into
 * connection settings, which then feed the building of integration settings.
 */
package com.jetbrains.integrations.core.settings

import com.jetbrains.connections.ConnectionSettings
import com.jetbrains.settings.model.FieldDescriptor

interface TmsIntegrationServiceSettingsFactory {
    val connectionSettingsFields: List<FieldDescriptor>
    val importSettingsFields: List<FieldDescriptor>
    fun getConnectionSettings(values: Map<FieldDescriptor, Any?>): ConnectionSettings
    /**
     * The values map defaults to empty, so callers can pass connection settings alone.
     */
    fun getIntegrationSettings(connectionSettings: ConnectionSettings, values: Map<FieldDescriptor, Any?> = emptyMap()): IntegrationSettings
}
