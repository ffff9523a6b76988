/*
 * Declares the TestRail field descriptors that TestRailImportServiceSettingsFactory reads, all
 * under one group label. Each default is a lambda, so it is evaluated again on every lookup:
 * system properties set later are still seen, and the URL and login defaults repeat the host name
 * lookup each time.
 */
package com.jetbrains.integrations.testrail.imports.settings

import com.jetbrains.settings.model.BasicFieldDescriptor
import com.jetbrains.settings.model.FieldDescriptorType

object TestRailImportServiceSettingsFields {
    private const val GROUP = "TestRail"

    /**
     * Uses the testrail.url property when set, otherwise the host-derived URL, which may be null.
     */
    val urlDescriptor: BasicFieldDescriptor = BasicFieldDescriptor(
        group = GROUP, name = "URL", description = "The URL of your TestRail instance",
        type = FieldDescriptorType.String,
        defaultValue = { System.getProperty("testrail.url", TestRailImportServiceDefaults.getDefaultTestRailUrl()) }
    )
    /**
     * Uses testrail.user when set, otherwise the user name joined to the last two host labels,
     * otherwise the bare user name when no host name is known.
     */
    val loginDescriptor: BasicFieldDescriptor = BasicFieldDescriptor(
        group = GROUP, name = "login", description = "Your TestRail user name",
        type = FieldDescriptorType.String,
        defaultValue = {
            System.getProperty("testrail.user", TestRailImportServiceDefaults.getDefaultTestRailUser())
        }
    )
    /**
     * Has no derived fallback, so without the testrail.password property the factory ends up with
     * an empty password.
     */
    val passwordDescriptor: BasicFieldDescriptor = BasicFieldDescriptor(
        group = GROUP, name = "password", description = "Your TestRail password",
        type = FieldDescriptorType.String,
        sensitive = true,
        defaultValue = { System.getProperty("testrail.password") }
    )
    /**
     * Unlike the other defaults, this value is fixed and not read from a system property.
     */
    val destinationPackage: BasicFieldDescriptor = BasicFieldDescriptor(
        group = GROUP, name = "Destination Package", description = "The destination package (affects test ids)",
        type = FieldDescriptorType.String,
        defaultValue = { "com.jetbrains.tests" }
    )
    /**
     * The factory uses this default, then -1, when the key is absent or null.
     */
    val projectId: BasicFieldDescriptor = BasicFieldDescriptor(
        group = GROUP, name = "Project ID", description = "",
        type = FieldDescriptorType.Integer,
        defaultValue = { System.getProperty("testrail.project.id") }
    )
}
