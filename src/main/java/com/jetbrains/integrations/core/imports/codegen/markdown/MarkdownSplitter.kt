package com.jetbrains.integrations.core.imports.codegen.markdown

/**
 * Splits markdown text into nodes. Splitters are chained: each one either recognises its structure
 * and returns nodes, or passes the whole text on to the next one. Blank input gives no nodes.
 */
interface MarkdownSplitter {
    fun split(markdown: CharSequence): List<MarkdownSyntaxNode>
}

/**
 * Hands [text] on to this splitter, or, at the end of a chain (null receiver), makes one node of it.
 */
internal fun MarkdownSplitter?.splitOrKeep(text: CharSequence): List<MarkdownSyntaxNode> = when {
    text.isBlank() -> emptyList()
    this != null -> split(text)
    else -> listOf(MarkdownSyntaxNode(text.trim().toString()))
}
