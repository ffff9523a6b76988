package com.jetbrains.integrations.testrail

import com.jetbrains.integrations.testrail.imports.settings.TestRailIntegrationSettings
import java.nio.file.Paths
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.TestInstance
import testrail.stub.TestRailStubServer

/**
 * Starts the TestRail stand-in on a free port with fresh data for each test class, and stops it
 * after the class.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class StandInTest {
    protected val server: TestRailStubServer = TestRailStubServer(Paths.get("stubs/testrail/testrail-data.json")).start()

    protected fun connection(password: String = "<password>", url: String = server.url) =
        TestRailConnectionSettings(url, "tester@mail.example", *password.toCharArray())

    protected fun settings(projectId: Int? = 9) = TestRailIntegrationSettings(connection(), projectId)

    @AfterAll
    fun stopServer() = server.stop()
}
