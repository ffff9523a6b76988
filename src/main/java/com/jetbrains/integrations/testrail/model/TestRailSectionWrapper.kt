/*
 * Wraps a TestRail Section with a run id and collects its cases, each paired with an integer order
 * key; cases added without a key get 0.
 */
package com.jetbrains.integrations.testrail.model

import com.codepine.api.testrail.model.Case
import com.codepine.api.testrail.model.Section
import com.jetbrains.collections.toUnmodifiableList

data class TestRailSectionWrapper internal constructor(
  private val section: Section,
  internal val runId: Int = 0
) {
  private val childCases = mutableListOf<Pair<Int, Case>>()

  internal val raw: Section = section

  constructor(runId: Int = 0, init: Section.() -> Unit) : this(Section().apply(init), runId)

  internal operator fun plusAssign(case: Case) {
    this += 0 to case
  }

  internal operator fun plusAssign(case: Pair<Int, Case>) {
    childCases.add(case)
  }

  /**
   * sortedBy is stable, so cases with equal keys, such as all key-0 cases, keep the order they
   * were added in.
   */
  internal val sortedCases: List<Pair<Int, Case>> get() = childCases.sortedBy { it.first }.toUnmodifiableList()
}
