package com.jetbrains.integrations.core.imports.codegen.markdown

/**
 * Makes a node of each item of a bulleted list (`-`, `*` or `+`), nesting deeper items as children;
 * blocks that are not bulleted lists go to [next]. See [splitList] for the rules.
 */
class BulletedListSplitter(private val next: MarkdownSplitter? = null) : MarkdownSplitter {
    override fun split(markdown: CharSequence): List<MarkdownSyntaxNode> = splitList(markdown, BULLET_MARKER, next)
}
