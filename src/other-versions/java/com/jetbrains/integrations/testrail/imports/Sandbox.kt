/*
 * Runs TestRail imports from the console against a fixed set of connection settings and prints
 * what comes back. `main` only runs `importRun` inside `runBlocking`. The other routines cover a
 * full project import, code generation driven by command-line arguments, and a listing of plans
 * and runs per project. Each routine creates a `TestRailImportService` backed by
 * `KotlinxSerializationService`, calls it, and prints the import errors and counts. An
 * `UnrecoverableIoException` makes any routine print its message and exit with status 1.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.TestRailException
import com.jetbrains.base64Decode
import com.jetbrains.integrations.core.imports.TmsTestPlanDescriptor
import com.jetbrains.integrations.core.imports.TmsTestRunDescriptor
import com.jetbrains.integrations.testrail.TestRailConnectionSettings
import com.jetbrains.integrations.testrail.imports.codegen.TestSuiteFilesGenerator
import com.jetbrains.integrations.testrail.imports.settings.ExtendedTestRailImportSettings
import com.jetbrains.integrations.testrail.imports.settings.TestRailImportSettings
import com.jetbrains.serialization.KotlinxSerializationService
import kotlinx.coroutines.runBlocking
import java.io.IOException
import java.nio.file.Paths
import kotlin.system.exitProcess

object Sandbox {
    /**
     * Used by `import`, `importRun` and `importPlans`; `importAndGenerateCode` builds its own
     * settings from arguments and properties instead.
     */
    val connectionSettings = TestRailConnectionSettings(
        baseUrl = "https://testrail.company.example/",
        username = "jane.doe@company.example",
        password = "<password>".toCharArray()
    )

    @JvmStatic
    @Throws(IOException::class, TestRailException::class)
    fun main(rawArgs: Array<String>) {
        // `rawArgs` is not passed on, so the run uses only the shared `connectionSettings` and the
        // fixed descriptor inside `importRun`.
        runBlocking { importRun() }
    }


    /**
     * A password argument that starts with this prefix is base64-decoded before use; any other
     * value is used unchanged.
     */
    private const val BASE64_ENCODED_PASSWORD_PREFIX = "base64:"

    private fun importAndGenerateCode(rawArgs: Array<String>) {
        // The arguments are copied into a mutable list so flags can be stripped out, leaving only
        // the positional arguments.
        val args = rawArgs.toList().toMutableList()
        var replaceTargetDirIfExists = false
        // Removing through the iterator keeps the loop valid while the list shrinks; every
        // occurrence of `-f` or `--force` is removed.
        val it = args.iterator()
        while (it.hasNext()) {
            val arg = it.next()
            if (listOf("-f", "--force").contains(arg)) {
                replaceTargetDirIfExists = true
                it.remove()
            }
        }

        // After flags are removed exactly four positionals must remain; for example `-f URL USER
        // PASS DIR` leaves four, while a missing target dir prints usage and exits with 1.
        if (args.size != 4) {
            System.err.println("Usage: " + this::class.java.name + " [-f|--force] <URL> <USER> <PASSWORD|base64:BASE64-ENCODED PASSWORD> <TARGET DIR>")
            exitProcess(1)
        }

        // A set system property wins, and the positional argument is only its default; the same
        // holds for user and password.
        val url = System.getProperty("testrail.url", args[0])
        val user = System.getProperty("testrail.user", args[1])
        val rawPassword = System.getProperty("testrail.password", args[2])
        // For example `"base64:"` followed by encoded text decodes only the part after the prefix;
        // a plain password passes through unchanged.
        val password =
            if (rawPassword.startsWith(BASE64_ENCODED_PASSWORD_PREFIX)) base64Decode(rawPassword.substring(BASE64_ENCODED_PASSWORD_PREFIX.length))
            else rawPassword
        // Made absolute here, so a relative target dir is resolved against the current working
        // directory.
        val targetDir = Paths.get(args[3]).toAbsolutePath()

        val connectionSettings = TestRailConnectionSettings(url, user, password.toCharArray())
        val settings = ExtendedTestRailImportSettings(
            connectionSettings,
            providerFactory = null, // One is constructed lately
            targetPackage = "com.jetbrains.tests",
            targetDir = targetDir,
            replaceTargetDirIfExists = replaceTargetDirIfExists
        )

        try {
            // The factory passed here builds a `TestSuiteFilesGenerator` from these same settings
            // plus the users that the service supplies.
            val generator = TestRailCodeGenerationService(
                providerFactory = { users -> TestSuiteFilesGenerator(settings, users = users) }
            )
            generator.import(settings)
        } catch (ioe: UnrecoverableIoException) {
            // Only `UnrecoverableIoException` is caught; any other exception propagates out of the
            // method.
            System.err.println(ioe.message)
            exitProcess(1)
        }
    }


    private fun import() {
        val settings = TestRailImportSettings(connectionSettings, 10)

        try {
            val service = TestRailImportService(KotlinxSerializationService())
            val project = service.import(settings, progressIndicator = ConsoleProgressListener)

            // Per-item problems come back in `project.errors` and are printed rather than thrown,
            // so the summary below still prints.
            for (error in project.errors) {
                System.err.println(error.message)
            }

            println(project.name)
            println("Top-level cases: " + project.suites.size)
            println("Test Plans: " + project.plans.size)
            println("Test Runs: " + project.runs.size)
        } catch (ioe: UnrecoverableIoException) {
            System.err.println(ioe.message)
            exitProcess(1)
        }
    }

    private fun importRun() {
        val importSettings = TestRailImportSettings(connectionSettings, 10)
        try {
            val service = TestRailImportService(KotlinxSerializationService())
            // Imports a single run chosen by the anonymous descriptor, whose element id is 526 and
            // project id is 10.
            val project = service.importRun(
                importSettings,
                object : TmsTestRunDescriptor {
                    override val name: String
                        get() = ""
                    override val elementID: Int
                        get() = 526
                    override val projectId: Int
                        get() = 10
                },
                false,
                progressIndicator = ConsoleProgressListener
            )

            for (error in project.errors) {
                System.err.println(error.message)
            }

            println(project.name)
            println("Top-level cases: " + project.suites.size)
            println("Test Plans: " + project.plans.size)
            println("Test Runs: " + project.runs.size)
        } catch (ioe: UnrecoverableIoException) {
            System.err.println(ioe.message)
            exitProcess(1)
        }
    }

    /**
     * For each project it lists the plans and runs that `loadTestPlansAndRuns` returns.
     */
    private suspend fun importPlans() {
        try {
            val service = TestRailImportService(KotlinxSerializationService())
            val projects = service.loadProjects(connectionSettings)
            for (project in projects) {
                println("Project: $project")
                val plans =
                    service.loadTestPlansAndRuns(project, connectionSettings)
                for (plan in plans) {
                    // The plan check comes first, so an object implementing both descriptors
                    // prints "Plan"; any other type prints "Unexpected".
                    println(
                        when (plan) {
                            is TmsTestPlanDescriptor -> "Plan"
                            is TmsTestRunDescriptor -> "Run"
                            else -> "Unexpected"
                        } + " " + plan.name
                    )
                }
                println("------------------------")
            }

        } catch (ioe: UnrecoverableIoException) {
            System.err.println(ioe.message)
            exitProcess(1)
        }
    }
}
