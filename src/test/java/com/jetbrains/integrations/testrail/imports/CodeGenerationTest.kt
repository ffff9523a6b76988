package com.jetbrains.integrations.testrail.imports

import com.jetbrains.integrations.testrail.StandInTest
import com.jetbrains.integrations.testrail.imports.codegen.TestSuiteFilesGenerator
import com.jetbrains.integrations.testrail.imports.settings.ExtendedTestRailIntegrationSettings
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.isRegularFile
import kotlin.io.path.readText
import kotlin.io.path.walk
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class CodeGenerationTest : StandInTest() {

    // The generator and service as Main joins them.
    private fun generate(dir: Path, force: Boolean = false) {
        // The destination package both prefixes each generated package line and becomes the
        // directory path below the source dir; force defaults to false, which the refusal test
        // relies on.
        val settings = ExtendedTestRailIntegrationSettings(connection(), destinationPackage = "com.jetbrains.tests", sourceDir = dir, force = force)
        // The service is handed a factory rather than a generator, so it can build the generator
        // once it has the users to pass in.
        TestRailCodeGenerationService { users -> TestSuiteFilesGenerator(settings, users = users) }.import(settings)
    }

    @Test
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    fun `every section becomes a source file, with package infos for the announcement and suite descriptions`(@TempDir dir: Path) {
        // The positional arguments are the server URL, the user e-mail, the password in its
        // base64:-prefixed form and the output directory; no package is given, so Main's output
        // lands under com/jetbrains/tests.
        Main.main(arrayOf(server.url, "tester@mail.example", "base64:PHBhc3N3b3JkPg==", dir.toString()))
        val base = dir.resolve("com/jetbrains/tests")
        // Paths run project, suite, then section. A subsection goes into a folder named after its
        // parent section plus "Section". A package-info.md appears only at the project and suite
        // levels that have text. The list is sorted, so the order in which walk visits files does
        // not matter.
        assertEquals(
            listOf(
                "Old (completed)/Master/Archived.kt", "Sandbox/Master/Login.kt", "Sandbox/Master/LoginSection/Password.kt",
                "Sandbox/Master/LoginSection/PasswordSection/Reset.kt", "Sandbox/Master/LoginSection/Two-factor.kt",
                "Sandbox/Master/Session.kt", "Sandbox/Regression/Edge cases.kt", "Sandbox/Regression/Smoke.kt",
                "Sandbox/Regression/package-info.md", "Sandbox/package-info.md",
                "Single Suite/Master/Single root Section/Single child.kt", "Single Suite/Master/Single root.kt",
            ),
            base.walk().filter { it.isRegularFile() }.map { base.relativize(it).toString() }.sorted().toList()
        )
        // Generated files start with a byte order mark, and the description's Markdown is written
        // unchanged.
        assertEquals("\uFEFFWelcome to the **Sandbox** project.\n\nUse it to try things out.", base.resolve("Sandbox/package-info.md").readText())
        // Each TestRail case becomes a backticked function whose @Meta lines carry its ids and
        // fields. Each step becomes an arrange, act or assert call, and nested steps become a
        // trailing block. The file ends with exactly one newline, which is why one is added after
        // trimIndent.
        assertEquals(
            "\uFEFF" + """
            package com.jetbrains.tests.Sandbox.Master

            import com.jetbrains.tests.specification.TestSuite
            import com.jetbrains.tests.specification.annotations.Meta
            import com.jetbrains.tests.specification.annotations.Tag
            import com.jetbrains.tests.specification.steps.manual.act
            import com.jetbrains.tests.specification.steps.manual.arrange
            import com.jetbrains.tests.specification.steps.manual.assert

            /**
             * Everything about logging in.
             */
            @Meta("testrail_project_id", "9")
            @Meta("testrail_suite_id", "5")
            @Meta("testrail_section_id", "7")
            class Login : TestSuite("Login", "Everything about logging in.") {

                @Meta("testrail_case_id", "100")
                @Meta("automation_type", "1")
                @Meta("smoke", "true")
                @Meta("created_by", "Tess Tester")
                @Meta("updated_by", "Tess Tester")
                fun `Login works`() {
                    arrange("User **exists**.")
                    act("Open")
                    act("Log in")
                    act("Open page")
                    assert("Page shown")
                    act("Enter creds")
                    assert("Logged in")
                    assert("Logged in")
                }

                @Meta("testrail_case_id", "101")
                @Meta("automation_type", "0")
                @Meta("smoke", "false")
                @Meta("created_by", "Tess Tester")
                @Meta("updated_by", "Olly Other")
                fun `Login with a wrong password`() {
                    arrange("A user `tess` exists.")
                    arrange("The browser has no session cookie.")
                    act("Open the login page")
                    act("Enter credentials") {
                        act("user name: `tess`")
                        act("a *wrong* password")
                    }
                    act("Press **Log in**")
                    assert("An error message is shown.")
                    assert("The user stays on the login page.")
                }
            }
            """.trimIndent() + "\n",
            base.resolve("Sandbox/Master/Login.kt").readText()
        )
    }

    @Test
    fun `a non-empty target directory is refused without force`(@TempDir dir: Path) {
        // One empty file is enough to make the directory count as not empty.
        Files.createFile(dir.resolve("Existing.kt"))
        // With force false, generation must stop with this exception rather than overwrite or mix
        // files.
        val failure = assertThrows<UnrecoverableIoException> { generate(dir) }
        // The message names the directory and the command-line option that overrides the check.
        assertEquals("$dir: target directory not empty, use -f|--force to override; exiting...", failure.message)
    }
}
