/*
 * Holds the TestRail connection for an export and whether to use bulk requests, which defaults to
 * the TESTRAIL_BULK_REQUESTS constant.
 */
package com.jetbrains.integrations.testrail.exports.settings

import com.jetbrains.integrations.core.exports.settings.ExportSettings
import com.jetbrains.integrations.testrail.TestRailConnectionSettings
import com.jetbrains.integrations.testrail.TESTRAIL_BULK_REQUESTS

data class TestRailExportSettings(override val connection: TestRailConnectionSettings,
                                  val useBulkRequests: Boolean = TESTRAIL_BULK_REQUESTS) : ExportSettings
