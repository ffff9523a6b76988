/*
 * Holds TestRail import options and derives each case's tags and metadata from its custom fields.
 * CustomFieldRules picks the split: all fields as metadata, true booleans as tags with the rest as
 * metadata, or neither. Both extension properties use companion helpers that drop step-content
 * keys and order results by key.
 */
package com.jetbrains.integrations.testrail.imports.settings

import com.codepine.api.testrail.model.Case
import com.jetbrains.collections.toUnmodifiableMap
import com.jetbrains.collections.toUnmodifiableSet
import com.jetbrains.integrations.core.settings.IntegrationSettings
import com.jetbrains.integrations.testrail.TestRailConnectionSettings

open class TestRailIntegrationSettings(
    override val connection: TestRailConnectionSettings,
    val projectId: Int? = null,
    val destinationPackage: String? = null,
    val customFieldRules: CustomFieldRules = CustomFieldRules.ALL_AS_METADATA,
    val includeNullMetadataValues: Boolean = false,
    val content: TestRailImportContent = TestRailImportContent()
) : IntegrationSettings {

    val Case.tags: Set<String>
        get() = when (customFieldRules) {
            // Only keys whose value is the Boolean true become tags, because the predicate returns
            // the value itself; smoke=true with flaky=false yields {smoke}.
            CustomFieldRules.BOOLEANS_AS_TAGS -> customFields.tags { it }
            else -> setOf()
        }

    val Case.metadata: Map<String, String?>
        get() = when (customFieldRules) {
            CustomFieldRules.ALL_AS_METADATA ->
                customFields.metadata({ includeNullMetadataValues || it != null }) { it?.toString() }

            // Booleans are left out here whether true or false, so a false flag shows up nowhere;
            // priority=2 with smoke=true gives metadata {priority="2"}.
            CustomFieldRules.BOOLEANS_AS_TAGS ->
                customFields.metadata({ (includeNullMetadataValues || it != null) && it !is Boolean }) { it?.toString() }

            CustomFieldRules.NONE -> mapOf()
        }

    private companion object {
        // Custom fields that hold case step content; never turned into tags or metadata.
        @Suppress("SpellCheckingInspection")
        val CASE_STEP_KEYS = setOf("steps", "steps_separated", "preconds", "mission", "goals", "expected")

        fun <V, R> Map<String, V>.metadata(predicate: (V) -> Boolean, transform: (V) -> R): Map<String, R> =
            sortedMapOf<String, R>().apply {
                // Entries go into a sorted map, so the result is ordered by key whatever order
                // customFields has.
                this@metadata.forEach { (key, value) ->
                    if (predicate(value) && key !in CASE_STEP_KEYS) put(key, transform(value))
                }
            }.toUnmodifiableMap()

        /**
         * Works on a sorted copy of the keys, so dropping step keys and null or non-Boolean values
         * leaves customFields unchanged.
         */
        fun Map<String, Any?>.tags(predicate: (Boolean) -> Boolean): Set<String> =
            keys.toSortedSet()
                .also { it -= CASE_STEP_KEYS }
                .also { it.retainAll { key -> this[key].let { value -> value is Boolean && predicate(value) } } }
                .toUnmodifiableSet()
    }
}

/**
 * Which stages a whole-project import loads; all of them by default.
 */
data class TestRailImportContent(
    val loadSuitesAndCases: Boolean = true,
    val loadTestPlans: Boolean = true,
    val loadTestRuns: Boolean = true
)
