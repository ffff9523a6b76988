/*
 * Packs a case id and a test id into one Long, with the test id in the upper half, and unpacks
 * them for display and destructuring.
 */
package com.jetbrains.integrations.testrail.model

@Suppress("EXTENSION_SHADOWED_BY_MEMBER", "ktlint:backing-property-naming", "unused")
@JvmInline
value class CaseIdExt(internal val rawValue: Long) {

    /**
     * The mask stops a negative case id from sign-extending into the test id half; caseId 5 with
     * testId 2 gives (2 shl 32) or 5 = 8589934597.
     */
    constructor(caseId: Int, testId: Int = 0) :
            this(testId.toLong() shl (Int.SIZE_BITS) or (caseId.toLong() and 0xffffffffL))

    override fun toString() = "${javaClass.simpleName}(caseId = $caseId; testId = $testId)"

    // Lower 32 bits hold the case id
    private val caseId: Int
        get() = (rawValue and 0xffffffffL).toInt()

    // Upper 32 bits hold the test id
    private val testId: Int
        get() = (rawValue shr Int.SIZE_BITS).toInt()

    /**
     * Destructuring yields the case id first, then the test id.
     */
    internal operator fun component1() = caseId

    internal operator fun component2() = testId
}
