package com.jetbrains.integrations.testrail

import com.jetbrains.integrations.testrail.imports.Sandbox
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SandboxTest : StandInTest() {

    @Test
    fun `the sandbox imports run 438, flips its first test's status and exports it`() {
        val output = ByteArrayOutputStream()
        val console = System.out
        System.setProperty(KEY_TESTRAIL_URL, server.url)
        System.setOut(PrintStream(output, true))
        try {
            Sandbox.main(arrayOf())
        } finally {
            // Restoring in finally keeps a failing run from leaving later tests printing into the
            // buffer or pointed at this server.
            System.setOut(console)
            System.clearProperty(KEY_TESTRAIL_URL)
        }
        assertEquals(
            listOf("Top-level cases: 0", "Test Plans: 0", "Test Runs: 1", "Test to update: Login works / failed",
                "Test updated: Login works / passed", "Test synced: Login works / passed"),
            output.toString().lines().filter { it.isNotBlank() && "::" !in it })
        assertEquals(1, withTestRail(connection()) { test(1000)!!.statusId })
    }
}
