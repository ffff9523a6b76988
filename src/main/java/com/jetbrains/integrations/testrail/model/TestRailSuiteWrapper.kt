/*
 * Holds a TestRail Suite and its sections keyed by section id, rejecting duplicate ids. The parent
 * extension resolves a section's parentId against these sections, and reversedSections follows
 * those parent links upward, so every ancestor must be added before walking.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Suite
import com.jetbrains.collections.toUnmodifiableList

data class TestRailSuiteWrapper internal constructor(private val suite: Suite) {
  private val childSections = HashMap<Int, TestRailSectionWrapper>()

  val raw: Suite = suite

  constructor(init: Suite.() -> Unit) : this(Suite().apply(init))

  operator fun plusAssign(section: TestRailSectionWrapper) {
    val id = section.raw.id
    // putIfAbsent returns the section already stored under this id, so a second section with that
    // id throws and the first one is kept.
    childSections.putIfAbsent(id, section)?.let {
      throw IllegalArgumentException("Duplicate section id: $id")
    }
  }

  val sortedSections: List<TestRailSectionWrapper> get() = childSections.values.sortedBy { it.raw.id }.toUnmodifiableList()

  internal val TestRailSectionWrapper.parent: TestRailSectionWrapper?
    get() {
      return raw.parentId?.let {
        // A parentId that is not registered here throws IllegalStateException, while a null
        // parentId marks a root and yields null.
        childSections[it] ?: error("Can't find the section with id = $it in the suite with id = ${this@TestRailSuiteWrapper.raw.id}")
      }
    }

  // Walks from this section up through its ancestors; the parent is resolved on each next().
  internal val TestRailSectionWrapper.reversedSections: Iterator<TestRailSectionWrapper>
    get() {
      var currentSection: TestRailSectionWrapper? = this
      return object : Iterator<TestRailSectionWrapper> {
        override fun hasNext(): Boolean = currentSection != null

        override fun next(): TestRailSectionWrapper {
          val next = currentSection ?: throw NoSuchElementException()
          currentSection = next.parent
          return next
        }
      }
    }
}
