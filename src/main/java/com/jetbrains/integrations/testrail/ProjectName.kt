/*
 * Supplies the name of the project being imported, read again on each call.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Project

private class ProjectName(private val projectToImport: Project) : Function0<String> {
    override fun invoke() = projectToImport.name
}
