/*
 * Wraps one TestRail suite and owns its sections, keyed by section id, so each id can be added
 * only once. Sections are read back sorted by id. The two member extension properties resolve
 * parent links only through this suite's map, so they can be used only in this suite's scope. They
 * need every ancestor to have been added first. reversedSections walks lazily from a section up to
 * its root.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Suite
import com.jetbrains.collections.toUnmodifiableList

typealias SectionId = Int

/**
 * TestRail wrapper to collect all the [childSections] and provide read-only access to a suite.
 *
 * @param suite original data from TestRail
 */
data class TestRailSuiteWrapper(private val suite: Suite) {
    /**
     * Keyed by section id; this is the lookup table for parent resolution.
     */
    private val childSections = HashMap<SectionId, TestRailSectionWrapper>()

    /**
     * Wraps a new [Suite] configured by [init].
     */
    constructor(init: Suite.() -> Unit) : this(Suite().apply(init))

    operator fun plusAssign(section: TestRailSectionWrapper) {
        val sectionId = section.testRail.id
        // putIfAbsent returns null only for a new id; on a duplicate the first section stays and
        // an IllegalArgumentException is thrown.
        require(childSections.putIfAbsent(sectionId, section) == null) { "Duplicate section id: $sectionId" }
    }

    val sortedSections: List<TestRailSectionWrapper>
        get() = childSections
                .values
                .sortedBy { it.testRail.id }
                .toUnmodifiableList()

    /**
     * A null parentId marks a root section.
     */
    internal val TestRailSectionWrapper.parent: TestRailSectionWrapper?
        get() {
            val parentId = testRail.parentId
            return if (parentId == null) {
                null
            } else {
                val parentSection = childSections[parentId]
                // Throws IllegalStateException when the parent id was never added to this suite.
                check(parentSection != null) {
                    "Can't find the section with id = $parentId in the suite with id = ${raw.id}"
                }
                parentSection
            }
        }

    /**
     * Iterates from this section up through its parents to the root section.
     */
    internal val TestRailSectionWrapper.reversedSections: Iterator<TestRailSectionWrapper>
        get() {
            // Each property read captures a fresh cursor, so each iterator starts again from the
            // receiver.
            var currentSection: TestRailSectionWrapper? = this
            return object : Iterator<TestRailSectionWrapper> {
                override fun hasNext() = currentSection != null

                override fun next(): TestRailSectionWrapper {
                    if (currentSection == null) throw NoSuchElementException()
                    val next = currentSection!!
                    // Example: section 3 with parent 1, and section 1 with no parent, yields 3 and
                    // then 1. A missing ancestor only fails at this step.
                    currentSection = next.parent
                    return next
                }
            }
        }

    val raw = suite
}
