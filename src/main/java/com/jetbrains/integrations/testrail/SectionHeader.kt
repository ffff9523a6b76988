/*
 * Builds the progress line for a section, indented by the section's depth plus two tabs.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Section

private class SectionHeader(private val sectionToImport: Section) : Function0<StringBuilder> {
    override fun invoke() = StringBuilder().apply {
        // A section of depth 0 gets two tabs, one more than the single tab of the suite header.
        repeat(sectionToImport.depth + 2) { append('\t') }
        append("Section: ${sectionToImport.name}")
    }
}
