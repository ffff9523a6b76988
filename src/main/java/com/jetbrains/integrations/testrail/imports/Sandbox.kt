/*
 * A command-line harness that calls a TestRail server through the import and integration services.
 * main runs importRun inside runBlocking. importRun imports run 438 of project 9, flips the first
 * test's status to the default of the opposite outcome and exports that result back. importPlans
 * prints every project's plans and runs, and importAndGenerateCode turns arguments into settings
 * for code generation. importRun and importPlans share the object-level connectionSettings, while
 * importAndGenerateCode builds its own. Each path prints an UnrecoverableIoException to stderr and
 * exits with status 1.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.TestRailException
import com.jetbrains.base64Decode
import com.jetbrains.integrations.core.ImportedTestExecutionResult
import com.jetbrains.integrations.core.ImportedTestRun
import com.jetbrains.integrations.core.TmsTestPlan
import com.jetbrains.integrations.core.TmsTestRun
import com.jetbrains.integrations.testrail.KEY_TESTRAIL_PASSWORD
import com.jetbrains.integrations.testrail.KEY_TESTRAIL_URL
import com.jetbrains.integrations.testrail.KEY_TESTRAIL_USER
import com.jetbrains.integrations.testrail.TestRailConnectionSettings
import com.jetbrains.integrations.testrail.TestRailIntegrationService
import com.jetbrains.integrations.testrail.imports.TestRailCodeGenerationService.Companion.KEY_FORCE_LONG
import com.jetbrains.integrations.testrail.imports.TestRailCodeGenerationService.Companion.KEY_FORCE_SHORT
import com.jetbrains.integrations.testrail.imports.settings.ExtendedTestRailIntegrationSettings
import com.jetbrains.integrations.testrail.imports.settings.TestRailIntegrationSettings
import com.jetbrains.serialization.KotlinxSerializationService
import com.jetbrains.tests.specification.IdentifiableTestSpecificationElement
import com.jetbrains.tests.specification.TestPlan
import com.jetbrains.tests.specification.TestRun
import com.jetbrains.tests.specification.TestSuite
import com.jetbrains.tests.specification.dynamic.isPositive
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.nio.file.Paths
import kotlin.system.exitProcess

@Suppress("HardCodedStringLiteral", "CallingSystemExitDirectly", "TestOnlyProblems", "LocalVariableName", "FunctionName")
object Sandbox {

    /**
     * When a password argument starts with this prefix, only the text after it is base64-decoded.
     */
    private const val BASE64_ENCODED_PASSWORD_PREFIX = "base64:"

    /**
     * Shared by importRun and importPlans. The KEY_TESTRAIL_URL system property, if set, replaces
     * the default URL.
     */
    val connectionSettings = TestRailConnectionSettings(
            url = System.getProperty(KEY_TESTRAIL_URL, "https://testrail.example/"),
            user = "tester@mail.example",
            password = "<password>".toCharArray().copyOf())

    /**
     * Parses the command line, builds ExtendedTestRailIntegrationSettings and runs
     * TestRailCodeGenerationService on them, with generated code going to package
     * com.jetbrains.tests.
     */
    private fun importAndGenerateCode(rawArgs: Array<String>) {
        val args = ArrayList(rawArgs.toList())
        var force = false
        // Removing through the iterator drops force flags while walking the list without a
        // concurrent-modification error. A flag may appear at any position, and repeating it only
        // sets force again.
        val iterator = args.iterator()
        while (iterator.hasNext()) {
            val arg = iterator.next()
            val isForceFlag = arrayListOf(KEY_FORCE_SHORT, KEY_FORCE_LONG).contains(arg)
            if (isForceFlag) {
                force = true
                iterator.remove()
            }
        }

        // Exactly four positional arguments must remain once flags are removed. For example, "-f
        // url user pw dir" leaves four, while "url user pw" prints the usage line and exits with
        // status 1.
        if (args.size != 4) {
            System.err.println("Usage: ${javaClass.name} [-f|--force] <URL> <USER> <PASSWORD|${BASE64_ENCODED_PASSWORD_PREFIX}BASE64-ENCODED PASSWORD> " +
                    "<TARGET DIR>")
            exitProcess(1)
        }

        // A set system property overrides the matching positional argument, so each argument only
        // serves as a fallback.
        val url = System.getProperty(KEY_TESTRAIL_URL, args[0])
        val user = System.getProperty(KEY_TESTRAIL_USER, args[1])
        val rawPassword = System.getProperty(KEY_TESTRAIL_PASSWORD, args[2])

        // A value without the prefix is used unchanged as the plain password.
        val plainPassword: String = if (rawPassword.startsWith(BASE64_ENCODED_PASSWORD_PREFIX))
            base64Decode(rawPassword.substring(BASE64_ENCODED_PASSWORD_PREFIX.length))
        else {
            rawPassword
        }
        @Suppress("BlockingMethodInNonBlockingContext")
        val password = plainPassword.toCharArray()
        // The target directory is made absolute against the current working directory.
        val sourceDir = Paths.get(args[3]).toAbsolutePath()

        // A copy of the char array is spread into the vararg, so the settings get an array
        // separate from the local password.
        val connectionSettings = TestRailConnectionSettings(url, user, *password.copyOf())
        val settings = ExtendedTestRailIntegrationSettings(
                connectionSettings,
                null,
                destinationPackage = "com.jetbrains.tests",
                sourceDir = sourceDir,
                force = force)
        // Only UnrecoverableIoException is caught here. Any other exception from the import
        // propagates out of this method.
        try {
            TestRailCodeGenerationService(generatorCallback(settings)).import(settings)
        } catch (ioe: UnrecoverableIoException) {
            System.err.println(ioe.message)
            exitProcess(1)
        }
    }

    private fun import(): Unit = runBlocking {
        importPlans()
    }

    /**
     * Statuses are loaded first because the status flip below compares against them. The same
     * settings, with project 9, are used for both the import and the export.
     */
    private fun importRun() {
        return runBlocking {
            val settings = TestRailIntegrationSettings(connectionSettings, projectId = 9)
            try {
                val syncService = TestRailIntegrationService(KotlinxSerializationService())
                val statuses = syncService.updateStatuses(settings)
                // This anonymous TmsTestRun exists only to carry element ID 438 and project 9,
                // which select the run to import. Its name is empty.
                val syncResult = syncService.import(settings, object : IdentifiableTestSpecificationElement("", "sandboxTestRun"), TmsTestRun {

                    override val name: String = ""
                    override val elementID: Int = 438
                    override val projectId: Int = 9
                }, ConsoleProgressListener)
                // first() throws if nothing was synced, and the cast fails if the first element is
                // not an ImportedTestRun.
                val importedRun = syncResult.syncedTmsElements.first() as ImportedTestRun

                // These counts are filtered by type, so elements of any other type are not counted
                // on any line.
                println("Top-level cases: ${syncResult.syncedTmsElements.filterIsInstance<TestSuite>().size}")
                println("Test Plans: ${syncResult.syncedTmsElements.filterIsInstance<TestPlan>().size}")
                println("Test Runs: ${syncResult.syncedTmsElements.filterIsInstance<TestRun>().size}")

                val importedTest = importedRun.importedTests.first()
                println("Test to update: ${importedTest.name} / ${importedTest.status.name}")
                // Flip the status to the default of the opposite outcome
                val statusEntryLabel = if (importedTest.status.isPositive(statuses)) {
                    statuses.defaultForNegativeOutcome
                } else {
                    statuses.defaultForPositiveOutcome
                }
                // The printed name and status come from the value newStatus returns.
                val updatedTest = importedTest.newStatus(statusEntryLabel)
                println("Test updated: ${updatedTest.name} / ${updatedTest.status.name}")

                // The updated test is sent back, and the first synced element is read as the
                // stored execution result.
                val result = syncService.exportTestResult(settings, updatedTest, ConsoleProgressListener)
                val syncedTest = result.syncedTmsElements.first() as ImportedTestExecutionResult
                println("Test synced: ${syncedTest.name} / ${syncedTest.status.name}")
            } catch (ioe: UnrecoverableIoException) {
                System.err.println(ioe.message)
                exitProcess(1)
            }
        }
    }

    /**
     * For each project returned by loadProjects, this prints each plan or run as "Plan <name>" or
     * "Run <name>", followed by a separator line. Any other element type prints as "Unexpected".
     */
    private suspend fun importPlans() {
        try {
            val service = TestRailImportService(KotlinxSerializationService());
            val projects = service.loadProjects(connectionSettings)
            for (project in projects) {
                println("Project: $project")
                val testPlans = service.loadTestPlansAndRuns(project, connectionSettings)
                for (planOrRun in testPlans) {
                    println(
                            buildString {
                                when (planOrRun) {
                                    is TmsTestPlan -> append("Plan")
                                    is TmsTestRun -> append("Run")
                                    else -> append("Unexpected")
                                }
                                append(" ")
                                append(planOrRun.name)
                            }
                    )
                }
                println("------------------------")
            }
        } catch (ioe: UnrecoverableIoException) {
            System.err.println(ioe.message)
            exitProcess(1)
        }
    }

    /**
     * The entry point runs only importRun. Exceptions other than UnrecoverableIoException escape
     * main.
     */
    @Throws(IOException::class, TestRailException::class)
    @JvmStatic
    fun main(rawArgs: Array<String>) {
        return runBlocking {
            importRun()
        }
    }
}
