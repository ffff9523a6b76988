// Stand-in for the host IDE's API (manual test steps): only what the integration uses.
package com.jetbrains.tests.specification.steps.manual

/** Something that holds manual instruction steps, in order. */
interface InstructionStepsReceiver {
    val steps: List<InstructionStep>
    fun addStep(step: InstructionStep)
}

enum class InstructionStepKind { ARRANGE, ACT, ASSERT }

/** One step: its kind, its text and the steps nested under it. */
class InstructionStep(val kind: InstructionStepKind, val text: String) : InstructionStepsReceiver {
    private val children = ArrayList<InstructionStep>()

    override val steps: List<InstructionStep>
        get() = children.toList()

    override fun addStep(step: InstructionStep) {
        children += step
    }

    override fun toString(): String = "$kind $text"
}

private fun InstructionStepsReceiver.step(kind: InstructionStepKind, text: CharSequence, block: InstructionStepsReceiver.() -> Unit) {
    val step = InstructionStep(kind, text.toString())
    addStep(step)
    step.block()
}

/** Adds an ARRANGE step; [block] runs with the new step as receiver, so its steps nest under it. */
fun InstructionStepsReceiver.arrange(text: CharSequence, block: InstructionStepsReceiver.() -> Unit = {}) =
    step(InstructionStepKind.ARRANGE, text, block)

/** Adds an ACT step; [block] runs with the new step as receiver. */
fun InstructionStepsReceiver.act(text: CharSequence, block: InstructionStepsReceiver.() -> Unit = {}) =
    step(InstructionStepKind.ACT, text, block)

/** Adds an ASSERT step; [block] runs with the new step as receiver. */
fun InstructionStepsReceiver.assert(text: CharSequence, block: InstructionStepsReceiver.() -> Unit = {}) =
    step(InstructionStepKind.ASSERT, text, block)

/** The same as [assert], under a name that does not read like `kotlin.assert`. */
fun InstructionStepsReceiver.assert_(text: CharSequence, block: InstructionStepsReceiver.() -> Unit = {}) =
    this.assert(text, block)
