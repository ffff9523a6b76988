package com.jetbrains.integrations.core.imports.codegen.markdown

/**
 * Starts a new node at the first line and at every line whose first non-blank character is an
 * uppercase letter; other lines are joined to the current node with `\n`. The end of the chain: a
 * block that gives a single node goes to [next] if there is one.
 */
class LeadingCapsSplitter(private val next: MarkdownSplitter? = null) : MarkdownSplitter {
    override fun split(markdown: CharSequence): List<MarkdownSyntaxNode> {
        val nodes = mutableListOf<StringBuilder>()
        for (line in markdown.lines().filter { it.isNotBlank() }.map { it.trim() }) {
            if (nodes.isEmpty() || line[0].isUpperCase()) nodes += StringBuilder(line)
            else nodes.last().append('\n').append(line)
        }
        return if (nodes.size >= 2) nodes.map { MarkdownSyntaxNode(it.toString()) } else next.splitOrKeep(markdown)
    }
}
