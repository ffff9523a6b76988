package com.jetbrains.integrations.testrail.imports.settings

/**
 * A set of ways to treat TestRail custom fields
 */
enum class CustomFieldRules {
	/**
	 * Metadata should include all custom fields
	 */
	ALL_AS_METADATA,

	/**
	 * Boolean custom field values should be included as a tag
	 */
	BOOLEANS_AS_TAGS,

	/**
	 * No custom field values should appear in the tests
	 */
	NONE
}
