/*
 * Command-line entry point that imports TestRail data into generated test sources. It first
 * removes every force flag from the arguments and then requires exactly four positional values.
 * System properties override the URL, user and password, and a password with the prefix is
 * base64-decoded. It then builds the settings with a fixed destination package and runs the
 * import, exiting with status 1 on a usage error or an UnrecoverableIoException.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.TestRailException
import com.jetbrains.base64Decode
import com.jetbrains.integrations.testrail.KEY_TESTRAIL_PASSWORD
import com.jetbrains.integrations.testrail.KEY_TESTRAIL_URL
import com.jetbrains.integrations.testrail.KEY_TESTRAIL_USER
import com.jetbrains.integrations.testrail.TestRailConnectionSettings
import com.jetbrains.integrations.testrail.imports.TestRailCodeGenerationService.Companion.KEY_FORCE_LONG
import com.jetbrains.integrations.testrail.imports.TestRailCodeGenerationService.Companion.KEY_FORCE_SHORT
import com.jetbrains.integrations.testrail.imports.codegen.TestSuiteFilesGenerator
import com.jetbrains.integrations.testrail.imports.settings.ExtendedTestRailIntegrationSettings

import java.io.IOException
import java.nio.file.Paths
import kotlin.system.exitProcess

/**
 * Usage:
 *
 *   Main [-f|--force] <URL> <USER> <PASSWORD|base64:BASE64-ENCODED PASSWORD> <TARGET DIR>
 */
object Main {
    @Throws(IOException::class, TestRailException::class)
    @JvmStatic
    fun main(rawArgs: Array<String>) {
        // The raw array is copied into a mutable list so the iterator below can remove flags in
        // place.
        val args = arrayListOf(*rawArgs)

        var force = false
        // Every occurrence of either force key is removed, not only the first. For example, five
        // arguments made of one flag plus URL, user, password and directory leave four entries,
        // and force becomes true.
        args.iterator().apply {
            while (hasNext()) {
                val arg = next()
                if (!arrayListOf(KEY_FORCE_SHORT, KEY_FORCE_LONG).contains(arg)) {
                    continue
                }
                force = true
                remove() // remove key
            }
        }

        // The check runs after flag removal, so it counts only positional values, which must be
        // exactly four.
        if (args.size != 4) {
            System.err.println(
                "Usage: ${this::class.java.name} [-f|--force] <URL> <USER> <PASSWORD|${BASE64_ENCODED_PASSWORD_PREFIX}BASE64-ENCODED PASSWORD> <TARGET DIR>"
            )
            exitProcess(1)
        }

        // System properties take precedence over the positional arguments
        val url = System.getProperty(KEY_TESTRAIL_URL, args[0])
        val user = System.getProperty(KEY_TESTRAIL_USER, args[1])
        val rawPassword = System.getProperty(KEY_TESTRAIL_PASSWORD, args[2])
        // For example, "base64:" followed by an encoded value is decoded, while a value without
        // the prefix is used unchanged. This also applies to a password taken from the system
        // property.
        val password = (if (rawPassword.startsWith(BASE64_ENCODED_PASSWORD_PREFIX)) {
            base64Decode(rawPassword.substring(BASE64_ENCODED_PASSWORD_PREFIX.length))
        } else {
            rawPassword
        }).toCharArray()
        // A relative target directory is resolved against the process working directory.
        val sourceDir = Paths.get(args[3]).toAbsolutePath()
        val connectionSettings = TestRailConnectionSettings(
            url = url,
            user = user,
            password = password.clone()
        )
        val settings = ExtendedTestRailIntegrationSettings(
            connectionSettings = connectionSettings,
            destinationPackage = "com.jetbrains.tests",
            sourceDir = sourceDir,
            force = force
        )
        try {
            TestRailCodeGenerationService { users ->
                TestSuiteFilesGenerator(settings, users = users)
            }.import(settings)
        } catch (ioe: UnrecoverableIoException) {
            System.err.println(ioe.message)
            exitProcess(1)
        }
    }

    private const val BASE64_ENCODED_PASSWORD_PREFIX = "base64:"
}
