// Stand-in for the host IDE's API (test specification model): only what the integration uses.
package com.jetbrains.tests.specification

import com.jetbrains.tests.specification.steps.manual.InstructionStep
import com.jetbrains.tests.specification.steps.manual.InstructionStepsReceiver

/** A test case: a title, tags, metadata and manual instruction steps. */
open class TestCase(val title: String) : IdentifiableTestSpecificationElement(title, "testCase"), InstructionStepsReceiver {

    private val tagSet = LinkedHashSet<String>()
    private val stepList = ArrayList<InstructionStep>()

    /** The tags given to [tag], in order, without duplicates. */
    val tags: List<String>
        get() = tagSet.toList()

    fun tag(vararg tags: String) {
        tagSet.addAll(tags)
    }

    override val steps: List<InstructionStep>
        get() = stepList.toList()

    override fun addStep(step: InstructionStep) {
        stepList += step
    }
}
