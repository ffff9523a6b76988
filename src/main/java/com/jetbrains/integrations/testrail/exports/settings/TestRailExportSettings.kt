package com.jetbrains.integrations.testrail.exports.settings

import com.jetbrains.integrations.core.exports.settings.ExportSettings
import com.jetbrains.integrations.testrail.TESTRAIL_BULK_REQUESTS
import com.jetbrains.integrations.testrail.TestRailConnectionSettings

/**
 * Represents the settings for exporting to TestRail
 */
data class TestRailExportSettings(
    override val connection: TestRailConnectionSettings,
    val useBulkRequests: Boolean = TESTRAIL_BULK_REQUESTS
) : ExportSettings
