package com.jetbrains.integrations.core.imports.codegen.markdown

/**
 * One piece of split markdown, such as a step, with its nested pieces (for example sub-items of a
 * list item) as [children].
 */
data class MarkdownSyntaxNode(val text: String, val children: List<MarkdownSyntaxNode> = emptyList())
