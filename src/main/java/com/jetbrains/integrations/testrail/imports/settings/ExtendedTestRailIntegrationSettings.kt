/*
 * Extends the base TestRail integration settings with import output options: source directory,
 * force flag, BOM generation, and indent character and width. The first five parameters pass
 * unchanged to the superclass.
 */
package com.jetbrains.integrations.testrail.imports.settings

import com.jetbrains.integrations.testrail.TestRailConnectionSettings
import java.nio.file.Path

class ExtendedTestRailIntegrationSettings(
    connectionSettings: TestRailConnectionSettings,
    projectId: Int? = null,
    destinationPackage: String? = null,
    customFieldRules: CustomFieldRules = CustomFieldRules.ALL_AS_METADATA,
    includeNullMetadataValues: Boolean = false,
    val sourceDir: Path,
    val force: Boolean = false,
    val generateBom: Boolean = true,
    val indentWith: Char = ' ',
    val indentAmount: Int = 4
) : TestRailIntegrationSettings(
    connectionSettings,
    projectId,
    destinationPackage,
    customFieldRules,
    includeNullMetadataValues
)
