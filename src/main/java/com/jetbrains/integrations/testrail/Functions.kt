/*
 * Holds the TestRail integration constants (property keys, service id, default base path,
 * rate-limit status) and helpers that build a TestRailClient from connection settings and run a
 * block against it.
 */
package com.jetbrains.integrations.testrail

import com.jetbrains.services.ServiceId

/**
 * Standard HTTP status for Too Many Requests.
 */
const val HTTP_RATE_LIMIT_EXCEEDED = 429

const val KEY_TESTRAIL_URL: String = "testrail.url"
const val KEY_TESTRAIL_USER: String = "testrail.user"
const val KEY_TESTRAIL_PASSWORD: String = "testrail.password"
const val KEY_TESTRAIL_PROJECT_ID: String = "testrail.project.id"

private const val KEY_TESTRAIL_NO_BULK_REQUESTS: String = "testrail.no.bulk.requests"

val TESTRAIL_SERVICE_ID = ServiceId("TestRail")

const val DEFAULT_BASE_PATH = "index.php?/"

/**
 * Builds a new client on every call and returns the block's result.
 */
inline fun <R> withTestRail(connectionSettings: TestRailConnectionSettings,
                            block: TestRailClient.() -> R): R {
    val testrail = TestRailClient(connectionSettings)

    val value = run {
        block(testrail)
    }

    return value
}

/** [withTestRail] on the receiver's connection settings. */
@JvmName("withTestRailReceiver")
inline fun <R> TestRailConnectionSettings.withTestRail(block: TestRailClient.() -> R): R = withTestRail(this, block)

/**
 * Chains the blocks from the receiver, left to right, so 2.runMultiple({ it + 1 }, { it * 3 })
 * gives 9; with no blocks the receiver comes back unchanged.
 */
inline fun <T> T.runMultiple(vararg blocks: (currentValue: T) -> T): T = blocks
    .fold(this, { currentValue, block -> block(currentValue) })


/**
 * Bulk requests are enabled unless the `testrail.no.bulk.requests` system property is set to true.
 */
val TESTRAIL_BULK_REQUESTS: Boolean
    get() = !java.lang.Boolean.getBoolean(KEY_TESTRAIL_NO_BULK_REQUESTS)
