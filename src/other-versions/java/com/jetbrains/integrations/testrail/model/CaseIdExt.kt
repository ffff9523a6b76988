package com.jetbrains.integrations.testrail.model

@JvmInline
value class CaseIdExt private constructor(private val rawValue: Long) {

    // testId is kept in the high 32 bits, caseId in the low 32 bits
    constructor(caseId: Int, testId: Int = 0) : this(testId.toLong() shl 32 or (caseId.toLong() and 0xffff_ffffL))

    /**
     * Masking before toInt restores a negative caseId, so -1 stored as 0xffffffff reads back as
     * -1.
     */
    private val caseId get() = (rawValue and 0xffff_ffffL).toInt()
    /**
     * The arithmetic shift keeps the sign of testId.
     */
    private val testId get() = (rawValue shr 32).toInt()

    internal operator fun component1() = caseId
    internal operator fun component2() = testId

    override fun toString() = "${javaClass.simpleName}(caseId = $caseId; testId = $testId)"
}
