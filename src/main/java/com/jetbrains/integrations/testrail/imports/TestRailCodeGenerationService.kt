/*
 * Prepares the target source directory, then connects to TestRail, loads all users into an
 * id-keyed map for the generator factory, imports each project under its own progress slice and
 * finally generates code for every imported project. Progress goes to the log, and the listener
 * here never reports cancellation. Directory checks run before any connection, so a bad or
 * non-empty target fails fast.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.TestRailException
import com.codepine.api.testrail.model.User
import com.jetbrains.integrations.core.AbstractProgressListener
import com.jetbrains.integrations.core.subProgressFor
import com.jetbrains.integrations.testrail.imports.codegen.TestSuiteCodeGenerator
import com.jetbrains.integrations.testrail.imports.settings.ExtendedTestRailIntegrationSettings
import com.jetbrains.integrations.testrail.withTestRail
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.util.LoggingErrorHandler
import java.io.IOException
import java.nio.file.Files
import java.nio.file.LinkOption
import kotlin.math.roundToInt
import org.apache.log4j.Logger

internal class TestRailCodeGenerationService(private val generatorFactory: (users: Map<Int, User>) -> TestSuiteCodeGenerator) {
	@Throws(IOException::class, UnrecoverableIoException::class, TestRailException::class)
	fun import(settings: ExtendedTestRailIntegrationSettings) {

		// A symlink counts as existing here; the directory check below follows it.
		if (!Files.exists(settings.sourceDir, LinkOption.NOFOLLOW_LINKS)) Files.createDirectories(settings.sourceDir)
		// This runs even right after creation, so a regular file at the path, or a symlink to one,
		// ends the import here.
		if (!Files.isDirectory(settings.sourceDir)) throw UnrecoverableIoException("${settings.sourceDir}: not a directory; exiting...")

		// Without force, any entry at all aborts before connecting to TestRail.
		if (!settings.force) Files.newDirectoryStream(settings.sourceDir).use {
			if (it.iterator().hasNext()) throw UnrecoverableIoException("${settings.sourceDir}: target directory not empty, use $KEY_FORCE_SHORT|$KEY_FORCE_LONG to override; exiting...")
		}

		val connectionSettings = settings.connection

		LOGGER.info("Using \"${settings.sourceDir}\" as the target directory...")
		LOGGER.info("Connecting to <${connectionSettings.url}> as <${connectionSettings.user}>...")

		connectionSettings.withTestRail {
			// If two users share an id, the later one wins, since toMap keeps the last pair for a
			// key.
			val users = queryUsers().asSequence().map { it.id to it }.toMap()

			val generator = generatorFactory(users)
			val errorHandler = LoggingErrorHandler(LOGGER)
			val progressListener = object : AbstractProgressListener() {
				override val isCanceled: Boolean
					get() = false

				override fun progress(ratio: Double, statusText: CharSequence) {
					// Percent is padded to three characters, e.g. ratio 0.425 gives " 43%".
					LOGGER.info("[${(ratio * 100).roundToInt().toString().padStart(3)}%] $statusText")
				}
			}

			val projects = allProjects()
			val lifetime = Lifetime.Eternal

			// Each project gets its own slice of total progress; skipped projects become null and
			// are dropped, and "Cancelled." is reported once, at the last index.
			val projectWrappers = projects.asSequence().mapIndexed { index, project ->
				if (!lifetime.isAlive || progressListener.isCanceled) {
					// With 3 projects, only a skip at index 2 logs "Cancelled.", so the message
					// appears at most once however many projects are skipped.
					if (index + 1 == projects.size) {
						com.jetbrains.integrations.core.LOGGER.info("Cancelled.")
						progressListener.progress { "Cancelled." }
					}
					null
				} else {
					importProject(project, progressListener = progressListener.subProgressFor(index, projects.size))
				}
			}.filterNotNull().toList()

			// Generation starts only after every project is imported, because toList forces the
			// lazy sequence first.
			for (project in projectWrappers)
				generator.generate(project, errorHandler)

			// Reports 100% with empty status once all generation is done.
			progressListener.progress(1.0) { "" }
		}
	}

	companion object {
		private val LOGGER = Logger.getLogger(TestRailCodeGenerationService::class.java)

		@JvmField
		val KEY_FORCE_SHORT = "-f"

		@JvmField
		val KEY_FORCE_LONG = "--force"
	}
}
