package com.jetbrains.integrations.core.imports.codegen.markdown

/**
 * Makes a node of each item of a numbered list (`1.` or `1)`), nesting deeper items as children;
 * blocks that are not numbered lists go to [next]. See [splitList] for the rules.
 */
class NumberedListSplitter(private val next: MarkdownSplitter? = null) : MarkdownSplitter {
    override fun split(markdown: CharSequence): List<MarkdownSyntaxNode> = splitList(markdown, NUMBER_MARKER, next)
}
