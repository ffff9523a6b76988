/*
 * Formats a log line naming a section, indented by the section's depth.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Section

internal class SectionLogMessage(private val sectionToImport: Section) : () -> CharSequence? {
    override fun invoke(): CharSequence? =
            buildString {
                // Indent is depth plus two tabs: depth 0 gives two tabs, one more than a suite
                // line.
                repeat(sectionToImport.depth + 2) {
                    append('\t')
                }
                append("Section: ${sectionToImport.name}")
            }
}
