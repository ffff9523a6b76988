/*
 * Holds shared TestRail setup: settings keys, the service id, a per-call client factory, a block
 * chain and a bulk-request switch.
 */
package com.jetbrains.integrations.testrail

import com.jetbrains.services.ServiceId

const val HTTP_RATE_LIMIT_EXCEEDED = 429
const val KEY_TESTRAIL_URL = "testrail.url"
const val KEY_TESTRAIL_USER = "testrail.user"
const val KEY_TESTRAIL_PASSWORD = "testrail.password"
const val KEY_TESTRAIL_PROJECT_ID = "testrail.project.id"
private const val KEY_TESTRAIL_NO_BULK_REQUESTS = "testrail.no.bulk.requests"

val TESTRAIL_SERVICE_ID = ServiceId("TestRail")

const val DEFAULT_BASE_PATH = "index.php?/"

/**
 * Each call builds a new client from the settings and returns the block's result.
 */
inline fun <R> withTestRail(connectionSettings: TestRailConnectionSettings, block: (TestRailClient) -> R): R =
    block(TestRailClient(connectionSettings))

// Applies each block in turn to the result of the previous one.
fun <T> T.runMultiple(vararg blocks: T.() -> T): T {
    var present = this
    for (block in blocks) present = present.block()
    // With no blocks, the receiver comes back unchanged.
    return present
}

/**
 * Read on each access; this is true unless that system property is "true", ignoring case.
 */
val TESTRAIL_BULK_REQUESTS get() = !java.lang.Boolean.getBoolean(KEY_TESTRAIL_NO_BULK_REQUESTS)
