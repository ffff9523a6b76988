// Stand-in for the host IDE's API (session journal): only what the integration uses.
package com.jetbrains.test.processing.journaling

/** The entries recorded during a session, in order. */
class Journal(val entries: List<JournalEntry>)

/** One journal entry. */
interface JournalEntry

/** The data an execution entry carries. */
interface ExecutionEntryData

/** Information about the session run, e.g. the TMS ids of the test that was executed. */
class SessionRunMetadata(val additionalInformation: Map<String, String>)

/** A journal entry recording a test case's execution. */
class JournalTestExecutionStatusEntry(
    val testCaseID: String,
    val sessionRunMetadata: SessionRunMetadata,
    val executionEntryData: ExecutionEntryData,
) : JournalEntry
