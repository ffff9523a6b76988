// Stand-in for the host IDE's API (session reports): only what the integration uses.
package com.jetbrains.test.assist.model.sessions.reports

import com.jetbrains.test.processing.journaling.Journal

/** The report of a test session: its journal. */
class SessionReport(val journal: Journal)
