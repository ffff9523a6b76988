/*
 * Wraps a TestRail suite and indexes its sections by id, so callers can list them in id order and
 * walk from any section up to its root. Sections must be added with += before parents are
 * resolved, because parent lookup searches only that map.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Suite
import com.jetbrains.collections.toUnmodifiableList

data class TestRailSuite(
    private val suite: Suite
) {
    /**
     * Wrapped sections of this [suite][raw] keyed by their ids.
     */
    private val childSections = hashMapOf<Int, TestRailSection>()

    val raw: Suite = suite

    constructor(init: Suite.() -> Unit) : this(Suite().apply(init))

    operator fun plusAssign(section: TestRailSection) {
        val id = section.raw.id
        // putIfAbsent returns the existing entry on a repeated id, so the first section stays and
        // an IllegalArgumentException is thrown.
        require(childSections.putIfAbsent(id, section) == null) {
            "Duplicate section id: $id"
        }
    }

    val sortedSections: List<TestRailSection>
        get() = childSections.values.sortedBy { it.raw.id }.toUnmodifiableList()

    /**
     * A null parentId marks a top-level section; a parent id not yet added throws
     * IllegalStateException.
     */
    internal val TestRailSection.parent: TestRailSection?
        get() = raw.parentId?.let { parentId ->
            childSections[parentId]
                ?: error("Can't find the section with id = $parentId in the suite with id = ${this@TestRailSuite.raw.id}")
        }

    /**
     * Walks from the section up through its parents to the top-level section.
     */
    internal val TestRailSection.reversedSections: Iterator<TestRailSection>
        get() {
            var currentSection: TestRailSection? = this
            return object : Iterator<TestRailSection> {
                override fun hasNext(): Boolean = currentSection != null

                override fun next(): TestRailSection {
                    if (currentSection == null) throw NoSuchElementException()
                    val next = currentSection!!
                    // The parent is resolved before returning, so a missing parent makes this call
                    // throw instead of returning the current section.
                    currentSection = next.parent
                    return next
                }
            }
        }
}
