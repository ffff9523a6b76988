/*
 * Writes generated Kotlin test sources and package-info.md files into a directory tree under the
 * configured source directory, one directory per package name element. The project and suite
 * overloads first run the superclass step, then write the project announcement or suite
 * description into package-info.md when that text is non-empty. The section overload writes one
 * .kt file per section, named from the converted section name, and hands the open writer to a
 * further generate overload that produces the content. Every writer optionally starts with a byte
 * order mark when the extended settings ask for one.
 */
package com.jetbrains.integrations.testrail.imports.codegen

import com.codepine.api.testrail.model.User
import com.jetbrains.integrations.core.imports.codegen.LiteralToIdentifierConverter
import com.jetbrains.integrations.core.imports.codegen.split
import com.jetbrains.integrations.core.imports.codegen.toPathName
import com.jetbrains.integrations.core.imports.codegen.withNormalNewlines
import com.jetbrains.integrations.core.imports.codegen.markdown.BulletedListSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.LeadingCapsSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.MarkdownSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.NumberedListSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.ParagraphSplitter
import com.jetbrains.integrations.core.imports.codegen.markdown.SameLeadingWordSplitter
import com.jetbrains.integrations.testrail.imports.settings.ExtendedTestRailIntegrationSettings
import com.jetbrains.integrations.testrail.model.TestRailProjectWrapper
import com.jetbrains.integrations.testrail.model.TestRailSectionWrapper
import com.jetbrains.integrations.testrail.model.TestRailSuiteWrapper
import com.jetbrains.tests.specification.TestSuite
import com.jetbrains.tests.specification.annotations.Meta
import com.jetbrains.tests.specification.annotations.Tag
import com.jetbrains.util.ErrorHandler
import java.io.IOException
import java.io.PrintWriter
import java.nio.file.Files
import java.nio.file.InvalidPathException
import java.nio.file.Path
import kotlin.text.Charsets

/**
 * Default arguments supply a Kotlin-specific identifier converter, a chained markdown splitter,
 * and imports for TestSuite, Meta, Tag and the three manual step functions act, arrange and
 * assert.
 */
class TestSuiteFilesGenerator(settings: ExtendedTestRailIntegrationSettings,
                              converter: LiteralToIdentifierConverter = LiteralToIdentifierConverter.kotlinSpecific(),
                              markdownSplitter: MarkdownSplitter = ParagraphSplitter(BulletedListSplitter(NumberedListSplitter(
                                  SameLeadingWordSplitter(LeadingCapsSplitter())
                              ))),
                              users: Map<Int, User> = emptyMap(),
                              defaultImports: List<String> = listOf(
                                  TestSuite::class.qualifiedName.toString(),
                                  Meta::class.qualifiedName.toString(),
                                  Tag::class.qualifiedName.toString(),

                                  """com.jetbrains.tests.specification.steps.manual.act""",
                                  """com.jetbrains.tests.specification.steps.manual.arrange""",
                                  """com.jetbrains.tests.specification.steps.manual.assert"""
                              ))
    : TestSuiteCodeGenerator(settings, converter, markdownSplitter, users, defaultImports)
{

    companion object {

        /**
         * Appended after a dot to each section's base name to form its source file name.
         */
        const val FILE_EXTENSION: String = "kt"

        /**
         * Written into a package directory to hold the project announcement or the suite
         * description.
         */
        const val PACKAGE_INFO: String = "package-info.md"

        // True if the identifier is enclosed in backticks.
        private fun isQuoted(identifier: CharSequence): Boolean {
            val length = identifier.length
            // The length check keeps the index lookups off an empty sequence.
            return length != 0 && identifier[0] == '`' && identifier[length - 1] == '`'
        }

    }

    override fun generate(project: TestRailProjectWrapper, errorHandler: ErrorHandler) {
        // The superclass step runs before anything is written here.
        super.generate(project, errorHandler)

        val announcement = project.raw.announcement.withNormalNewlines

        // A null or empty announcement writes no file and creates no directories.
        if (!announcement.isNullOrEmpty()) {
            val packageName = project.packageNameEscaped

            val packageInfo = createPackageHierarchy(packageName).resolve(PACKAGE_INFO)

            try {
                // With default open options, newBufferedWriter creates the file or truncates an
                // existing one, and use closes it even when writing fails.
                Files.newBufferedWriter(packageInfo, Charsets.UTF_8).use { out ->
                    if ((settings as ExtendedTestRailIntegrationSettings).generateBom) {
                        // Writing U+FEFF through a UTF-8 writer emits the three-byte UTF-8 byte
                        // order mark.
                        out.write('\uFEFF'.code)
                    }

                    out.write(announcement)
                }
            } catch (ioe: IOException) {
                // Write failures go to the error handler and are not rethrown.
                errorHandler.onError(exception = ioe)
            }
        }
    }

    override fun generate(
        project: TestRailProjectWrapper, suite: TestRailSuiteWrapper, errorHandler: ErrorHandler) {
        super.generate(project, suite, errorHandler)

        val description = suite.raw.description.withNormalNewlines

        // Same rule as for the announcement: no description, no package-info.md for this suite.
        if (!description.isNullOrEmpty()) {
            val packageName = suite.packageNameEscaped(project)

            val packageInfo = createPackageHierarchy(packageName).resolve(PACKAGE_INFO)

            Files.newBufferedWriter(packageInfo, Charsets.UTF_8).use { out ->
                if ((settings as ExtendedTestRailIntegrationSettings).generateBom) {
                    out.write('\uFEFF'.code)
                }

                out.write(description)
            }
        }
    }

    override fun generate(project: TestRailProjectWrapper,
                          suite: TestRailSuiteWrapper,
                          section: TestRailSectionWrapper,
                          errorHandler: ErrorHandler) {
        val packageName = section.packageNameEscaped(project, suite)

        // A section without a name is converted as an empty string.
        val sectionName =
            converter.toIdentifier((section.raw.name ?: ""))

        // Backticks are stripped so they do not end up in the file name, for example "`Login
        // flow`" becomes "Login flow".
        val sourceFileBaseName =
            if (isQuoted(sectionName)) {
                sectionName.subSequence(1, sectionName.length - 1)
            } else {
                sectionName
            }

        // For example, base name "LoginTests" gives "LoginTests.kt" before toPathName is applied.
        val sourceFileName =
            """${sourceFileBaseName}."""
                .plus(FILE_EXTENSION)
                .toPathName()

        try {
            // Both directory creation and resolve sit inside the try, so a name that the file
            // system rejects is caught below.
            val sourceFile = createPackageHierarchy(packageName).resolve(sourceFileName)

            PrintWriter(Files.newBufferedWriter(sourceFile, Charsets.UTF_8)).use { out ->
                if ((settings as ExtendedTestRailIntegrationSettings).generateBom) {
                    // print(Char) emits the same U+FEFF mark that the other overloads write as an
                    // int code.
                    out.print('\uFEFF')
                }

                // The delegate writes the whole source body into this writer, which use then
                // closes.
                generate(project, suite, section, packageName, out, errorHandler)
            }
        } catch (ipe: InvalidPathException) {
            val nonAsciiChars = sourceFileName.filter { !it.isAscii() }.toSortedSet()

            // The section is reported and skipped; no source file is written for it.
            errorHandler.onError(
                message =
                    """Illegal character(s) in source file name (""" +
                    """"$sourceFileName"); non-ASCII: [${
                        nonAsciiChars.joinToString {
                            String.format("'%c' (\\u%04x)", it, it.code)
                        }
                    }]""")
        }
    }

    /**
     * Adds one nested directory to sourceDir for each element that split() returns, creates any
     * that are missing, and returns the innermost directory.
     */
    private fun createPackageHierarchy(packageName: CharSequence): Path {
        var destinationDir: Path = (settings as ExtendedTestRailIntegrationSettings).sourceDir

        for (packageNameElement in packageName.split()) {
            destinationDir = destinationDir.resolve(packageNameElement)
        }

        // createDirectories also creates missing parents and does not fail when the directory
        // already exists.
        Files.createDirectories(destinationDir)
        return destinationDir
    }
}
