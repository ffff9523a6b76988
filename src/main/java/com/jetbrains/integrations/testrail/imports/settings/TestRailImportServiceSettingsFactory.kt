package com.jetbrains.integrations.testrail.imports.settings

import com.jetbrains.connections.ConnectionSettings
import com.jetbrains.integrations.core.settings.IntegrationSettings
import com.jetbrains.integrations.core.settings.TmsIntegrationServiceSettingsFactory
import com.jetbrains.integrations.testrail.TestRailConnectionSettings
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportServiceSettingsFields.destinationPackage
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportServiceSettingsFields.loginDescriptor
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportServiceSettingsFields.passwordDescriptor
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportServiceSettingsFields.projectId
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportServiceSettingsFields.urlDescriptor
import com.jetbrains.settings.model.FieldDescriptor

class TestRailImportServiceSettingsFactory : TmsIntegrationServiceSettingsFactory {

    override val connectionSettingsFields: List<FieldDescriptor> =
        listOf(
            urlDescriptor,
            loginDescriptor,
            passwordDescriptor
        )

    override val importSettingsFields: List<FieldDescriptor> =
        listOf(destinationPackage, projectId)

    /**
     * A key missing from the map or mapped to null falls back to the descriptor's default and then
     * to an empty string. A value of another type makes the cast throw.
     */
    override fun getConnectionSettings(values: Map<FieldDescriptor, Any?>): ConnectionSettings {
        val url = (values[urlDescriptor] ?: urlDescriptor.defaultValue() ?: "") as String
        val login = (values[loginDescriptor] ?: loginDescriptor.defaultValue() ?: "") as String
        val password = (values[passwordDescriptor] ?: passwordDescriptor.defaultValue() ?: "") as String

        // The password is handed over as characters, spread into the vararg.
        return TestRailConnectionSettings(url, login, *password.toCharArray())
    }

    override fun getIntegrationSettings(
        connectionSettings: ConnectionSettings,
        values: Map<FieldDescriptor, Any?>
    ): IntegrationSettings {
        // Smart-casts the connection settings. Any other ConnectionSettings type throws a
        // ClassCastException here.
        connectionSettings as TestRailConnectionSettings

        // A missing or null id falls back to the descriptor's default, then to -1, which stands for
        // "not given". Any negative id becomes null.
        val pid = ((values[projectId] ?: projectId.defaultValue()?.toString()?.toInt() ?: -1) as Int).let { if (it < 0) null else it }
        val pack = (values[destinationPackage] ?: destinationPackage.defaultValue() ?: "") as String

        return TestRailIntegrationSettings(connectionSettings, pid, pack)
    }
}
