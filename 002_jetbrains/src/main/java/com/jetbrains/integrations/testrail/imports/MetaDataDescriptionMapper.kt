package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.testrail.TestRailClient

private object MetaDataDescriptionMapper : TestRailClientMapper<Map<String, Map<String, String>>> {
    /**
     * Keyed by system name; if two fields share one, toMap keeps the last.
     */
    override fun invoke(client: TestRailClient) = client.caseFields.map { caseField ->
        caseField.systemName to mapOf(
            "label" to caseField.label,
            "name" to caseField.name,
            "description" to caseField.description
        )
    }.toMap()
}
