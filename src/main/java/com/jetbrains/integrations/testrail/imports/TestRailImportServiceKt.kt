/*
 * Turns each step of a TestRail import into a value that the service can call later. Each factory
 * builds or returns an object that already holds its inputs. Action factories give functions that
 * take a TestRailClient, so the caller chooses when and with which client they run. Error
 * factories wrap a caught exception in a provider that gives its message text only when called.
 * The three import actions take the caller's DefaultTestsImportResult and forward that same object
 * to their importer.
 */
package com.jetbrains.integrations.testrail.imports

import com.codepine.api.testrail.TestRailException
import com.codepine.api.testrail.model.CaseField
import com.codepine.api.testrail.model.Project
import com.codepine.api.testrail.model.User
import com.jetbrains.integrations.core.ProgressListener
import com.jetbrains.integrations.core.TmsElement
import com.jetbrains.integrations.core.TmsProject
import com.jetbrains.integrations.core.TmsTestPlan
import com.jetbrains.integrations.core.TmsTestRun
import com.jetbrains.integrations.core.imports.DefaultTestsImportResult
import com.jetbrains.integrations.core.settings.IntegrationSettings
import com.jetbrains.integrations.testrail.TestRailClient
import com.jetbrains.integrations.testrail.imports.codegen.TestSuiteCodeGenerator
import com.jetbrains.integrations.testrail.imports.codegen.TestSuiteFilesGenerator
import com.jetbrains.integrations.testrail.imports.settings.ExtendedTestRailIntegrationSettings
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.test.assist.model.sessions.guided.controllers.TestRailTestExecutionStatus
import com.jetbrains.tests.specification.dynamic.AvailableTestExecutionStatusesProvider
import java.io.IOException

// The steps of TestRailImportService, each handing on to the class that does the work.

internal fun importPlanAction(
    service: TestRailImportService,
    settings: IntegrationSettings,
    statusProvider: AvailableTestExecutionStatusesProvider,
    testPlan: TmsTestPlan,
    progressListener: ProgressListener,
    importLifetime: Lifetime,
    importResult: DefaultTestsImportResult
): (TestRailClient) -> Unit = PlanImporter(service, settings, statusProvider, testPlan, progressListener, importLifetime, importResult)

/**
 * Unlike importPlanAction, testRun comes second here, and RunImporter receives it in that same
 * position, so any change to one parameter list must be matched in the other.
 */
internal fun importRunAction(
    service: TestRailImportService,
    testRun: TmsTestRun,
    settings: IntegrationSettings,
    statusProvider: AvailableTestExecutionStatusesProvider,
    progressListener: ProgressListener,
    importLifetime: Lifetime,
    importResult: DefaultTestsImportResult
): (TestRailClient) -> Unit = RunImporter(service, testRun, settings, statusProvider, progressListener, importLifetime, importResult)

/**
 * No plan or run is passed in, so TestRailImportBlock gets only the settings, statuses, listener,
 * lifetime and result it shares with the other importers.
 */
internal fun importAllAction(
    service: TestRailImportService,
    settings: IntegrationSettings,
    statuses: AvailableTestExecutionStatusesProvider,
    progressListener: ProgressListener,
    importLifetime: Lifetime,
    importResult: DefaultTestsImportResult
): (TestRailClient) -> Unit = TestRailImportBlock(service, settings, statuses, progressListener, importLifetime, importResult)

/**
 * The exception is held in the returned object, and its message is built when that provider is
 * invoked.
 */
internal fun importPlanTreMessage(tre: TestRailException): () -> CharSequence? = ImportPlanTestRailErrorMessage(tre)

internal fun importPlanIoMessage(ioe: IOException): () -> CharSequence? = ImportPlanIoErrorMessage(ioe)

internal fun importRunTreMessage(tre: TestRailException): () -> CharSequence? = ImportRunTestRailErrorMessage(tre)

internal fun importRunIoMessage(ioe: IOException): () -> CharSequence? = ImportRunIoErrorMessage(ioe)

/**
 * Every call returns the same EmptyMessageProvider instance, not a new object.
 */
internal fun importDoneMessage(): () -> CharSequence? = EmptyMessageProvider

internal fun connectionCheck(): (TestRailClient) -> List<Project> = AllProjectsLookup

internal fun projectsLoader(): (TestRailClient) -> List<TmsProject> = ProjectsLoader

/**
 * Each call captures its own tmsProject, so one loader serves just that project.
 */
internal fun testPlansAndRunsLoader(tmsProject: TmsProject): (TestRailClient) -> List<TmsElement> = TestPlansAndRunsLoader(tmsProject)

internal fun metadataFieldsLoader(): (TestRailClient) -> Map<Int, CaseField> = CaseFieldsProvider

/**
 * The action returns Unit, so the collected statuses reach the caller only through the map it
 * passed in, which the collector holds and fills.
 */
internal fun statusesLoader(testStatuses: MutableMap<String, TestRailTestExecutionStatus>): (TestRailClient) -> Unit =
    AvailableStatusesCollector(testStatuses)

/**
 * Each call of the returned lambda builds a new TestSuiteFilesGenerator from the captured settings
 * and that call's users map.
 */
internal fun generatorCallback(settings: ExtendedTestRailIntegrationSettings): (users: Map<Int, User>) -> TestSuiteCodeGenerator =
    { users -> TestSuiteFilesGenerator(settings, users = users) }
