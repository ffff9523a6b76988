/*
 * Supplies the name of the project being imported, read at each call.
 */
package com.jetbrains.integrations.testrail

import com.codepine.api.testrail.model.Project

internal class ImportProjectNameLambda(private val projectToImport: Project) : () -> CharSequence? {
    override fun invoke(): CharSequence? =
            projectToImport.name
}
