/*
 * Declares the deprecated import API of an integration backend: an identity and a settings
 * factory, a connection check, loaders for projects and for a project's plans and runs, a metadata
 * description, and the import itself, which returns a TestsImportResult. Every operation is
 * suspending. The loaders and the import share the TmsProject and TmsElement types, so what one
 * returns can be passed to the next.
 */
package com.jetbrains.integrations.core.imports

import com.jetbrains.connections.ConnectionSettings
import com.jetbrains.integrations.core.MetadataDescription
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.TmsElement
import com.jetbrains.integrations.core.TmsProject
import com.jetbrains.integrations.core.settings.IntegrationSettings
import com.jetbrains.integrations.core.settings.TmsIntegrationServiceSettingsFactory
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.CoroutineContext

/**
 * The older import API of an integration backend.
 */
@Deprecated("Use TmsIntegrationService")
interface ImportService {
    val id: String
    val name: String
    val settingsFactory: TmsIntegrationServiceSettingsFactory

    /**
     * Imports [tmsElementToQuery], or everything the settings select when it is null.
     */
    suspend fun import(
        settings: IntegrationSettings,
        tmsElementToQuery: TmsElement?,
        importLifetime: Lifetime,
        progressListener: ProgressListener,
    ): TestsImportResult

    /**
     * Checks the connection, then runs [onSuccess] or [onFailure] in [context].
     */
    suspend fun validateConnection(
        settings: ConnectionSettings,
        context: CoroutineContext,
        onSuccess: suspend CoroutineScope.() -> Unit,
        onFailure: suspend CoroutineScope.(message: String?) -> Unit,
    )

    suspend fun loadProjects(connectionSettings: ConnectionSettings): List<TmsProject>

    /**
     * Takes a TmsProject of the kind loadProjects returns and gives TmsElements, the type that
     * import accepts as tmsElementToQuery.
     */
    suspend fun loadTestPlansAndRuns(tmsProject: TmsProject, connectionSettings: ConnectionSettings): List<TmsElement>

    suspend fun getMetaDataDescription(connectionSettings: ConnectionSettings): MetadataDescription
}
