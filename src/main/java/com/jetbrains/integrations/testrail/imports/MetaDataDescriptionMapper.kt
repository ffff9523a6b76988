/*
 * Turns the client's case fields into a map keyed by each field's system name, holding its label,
 * name and description.
 */
package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.testrail.TestRailClient

private object MetaDataDescriptionMapper : (TestRailClient) -> Map<String, Map<String, String>> {
    /**
     * toMap keeps the last field when system names repeat.
     */
    override fun invoke(client: TestRailClient) = client.caseFields.values.map { caseField ->
        caseField.systemName to mapOf(
            "label" to caseField.label,
            "name" to caseField.name,
            "description" to caseField.description
        )
    }.toMap()
}
