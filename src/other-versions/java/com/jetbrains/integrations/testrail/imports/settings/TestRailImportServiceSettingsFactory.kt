/*
 * Turns a map of user-entered field values into TestRail connection and import settings in two
 * steps: getConnectionSettings builds a TestRailConnectionSettings, which the caller then passes
 * to getImportSettings together with a values map. The two descriptor lists declare which fields
 * each step reads. Each value is looked up by its descriptor, then by the descriptor's default
 * lambda, which is run on every call, and finally by a fixed fallback.
 */
package com.jetbrains.integrations.testrail.imports.settings

import com.jetbrains.connections.ConnectionSettings
import com.jetbrains.integrations.core.imports.settings.ImportServiceSettingsFactory
import com.jetbrains.integrations.core.imports.settings.ImportSettings
import com.jetbrains.integrations.testrail.TestRailConnectionSettings
import com.jetbrains.settings.model.FieldDescriptor

/**
 * Creates the sets of field descriptors and settings needed to import from TestRail.
 */
class TestRailImportServiceSettingsFactory : ImportServiceSettingsFactory {
    override val connectionSettingsFields: List<FieldDescriptor> = listOf(TestRailImportServiceSettingsFields.urlDescriptor, TestRailImportServiceSettingsFields.loginDescriptor, TestRailImportServiceSettingsFields.passwordDescriptor)
    override val importSettingsFields: List<FieldDescriptor> = listOf(TestRailImportServiceSettingsFields.destinationPackage, TestRailImportServiceSettingsFields.projectId)

    override fun getConnectionSettings(values: Map<FieldDescriptor, Any?>): ConnectionSettings {
        // An absent key or one mapped to null falls back to the descriptor default, then to an empty
        // string.
        val url = (values[TestRailImportServiceSettingsFields.urlDescriptor] ?: TestRailImportServiceSettingsFields.urlDescriptor.defaultValue.invoke() ?: "") as String
        val login = (values[TestRailImportServiceSettingsFields.loginDescriptor] ?: TestRailImportServiceSettingsFields.loginDescriptor.defaultValue.invoke() ?: "") as String
        val password = (values[TestRailImportServiceSettingsFields.passwordDescriptor] ?: TestRailImportServiceSettingsFields.passwordDescriptor.defaultValue.invoke() ?: "") as String

        // The password string is converted to a char array and spread into the constructor's
        // vararg password parameter.
        return TestRailConnectionSettings(
            url = url,
            login = login,
            password = *password.toCharArray()
        )
    }

    override fun getImportSettings(connectionSettings: ConnectionSettings, values: Map<FieldDescriptor, Any?>): ImportSettings {
        // Throws ClassCastException when given connection settings of any other type.
        val testRailConnectionSettings = connectionSettings as TestRailConnectionSettings
        // A non-null map entry is used as is, so an empty string entered by the user is kept
        // rather than replaced by the default package.
        val destinationPackageValue: String = (values[TestRailImportServiceSettingsFields.destinationPackage] ?: TestRailImportServiceSettingsFields.destinationPackage.defaultValue.invoke() ?: "") as String
        // Negative, null or absent IDs without a default mean no project: 0 stays 0, -1 becomes null.
        val projectIdValue: Int? = ((values[TestRailImportServiceSettingsFields.projectId] ?: TestRailImportServiceSettingsFields.projectId.defaultValue.invoke()?.toString()?.toInt() ?: -1) as Int).let {
            if (it >= 0) it else null
        }
        return TestRailImportSettings(
            connectionSettings = testRailConnectionSettings,
            projectId = projectIdValue,
            destinationPackage = destinationPackageValue
        )
    }
}
