/*
 * Describes a Tms service, identified by id and name and given a settings factory: it loads
 * projects from connection settings, refreshes the available execution statuses, imports with
 * settings alone or for one given element, exports one element, and gives a metadata description.
 * All calls suspend and may return null, and import and export take a ProgressListener.
 */
package com.jetbrains.integrations.core

import com.jetbrains.connections.ConnectionSettings
import com.jetbrains.integrations.core.settings.IntegrationSettings
import com.jetbrains.integrations.core.settings.TmsIntegrationServiceSettingsFactory
import com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider

interface TmsIntegrationService {
    val id: String
    val name: String
    val settingsFactory: TmsIntegrationServiceSettingsFactory

    suspend fun loadProjects(settings: ConnectionSettings): TmsIntegrationResult?

    suspend fun updateStatuses(settings: IntegrationSettings): AvailableTestExecutionStatusesProvider?

    suspend fun import(settings: IntegrationSettings, progressListener: ProgressListener): TmsIntegrationResult?

    suspend fun import(settings: IntegrationSettings, elementToImport: TmsElement, progressListener: ProgressListener): TmsIntegrationResult?

    suspend fun export(settings: IntegrationSettings, elementToExport: TmsElement, progressListener: ProgressListener): TmsIntegrationResult?

    suspend fun getMetaDataDescription(connectionSettings: ConnectionSettings): MetadataDescription?
}
