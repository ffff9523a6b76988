/*
 * Declares the TestRail connection and import field descriptors, all in one group. Each default is
 * computed when its lambda runs, so a system property set under the matching key overrides the
 * host-derived URL and user. Without that property, password and project id default to null. The
 * project id default is the property's string, not an integer.
 */
package com.jetbrains.integrations.testrail.imports.settings

import com.jetbrains.integrations.testrail.KEY_TESTRAIL_PASSWORD
import com.jetbrains.integrations.testrail.KEY_TESTRAIL_PROJECT_ID
import com.jetbrains.integrations.testrail.KEY_TESTRAIL_URL
import com.jetbrains.integrations.testrail.KEY_TESTRAIL_USER
import com.jetbrains.settings.model.BasicFieldDescriptor
import com.jetbrains.settings.model.FieldDescriptorType

object TestRailImportServiceSettingsFields {

    private const val GROUP = "TestRail"

    val urlDescriptor = BasicFieldDescriptor(
        GROUP,
        "URL",
        "The URL of your TestRail instance",
        FieldDescriptorType.String,
        defaultValue = { System.getProperty(KEY_TESTRAIL_URL, TestRailImportServiceDefaults.getDefaultTestRailUrl()) }
    )

    val loginDescriptor = BasicFieldDescriptor(
        GROUP,
        "login",
        "Your TestRail user name",
        FieldDescriptorType.String,
        defaultValue = { System.getProperty(KEY_TESTRAIL_USER, TestRailImportServiceDefaults.getDefaultTestRailUser()) }
    )

    val passwordDescriptor = BasicFieldDescriptor(
        GROUP,
        "password",
        "Your TestRail password",
        FieldDescriptorType.String,
        isSensitive = true,
        defaultValue = { System.getProperty(KEY_TESTRAIL_PASSWORD) }
    )

    /**
     * This is the only default that reads neither system properties nor the host.
     */
    val destinationPackage = BasicFieldDescriptor(
        GROUP,
        "Destination Package",
        "The destination package (affects test ids)",
        FieldDescriptorType.String,
        defaultValue = { "com.jetbrains.tests" }
    )

    val projectId = BasicFieldDescriptor(
        GROUP,
        "Project ID",
        "",
        FieldDescriptorType.Integer,
        defaultValue = { System.getProperty(KEY_TESTRAIL_PROJECT_ID) }
    )
}
