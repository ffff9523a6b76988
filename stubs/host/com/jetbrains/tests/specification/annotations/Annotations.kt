// Stand-in for the host IDE's API (annotations of generated test sources): only what the integration uses.
package com.jetbrains.tests.specification.annotations

/** One metadata entry of a test suite class or test function. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
@Repeatable
annotation class Meta(val name: String, val value: String)

/** Tags of a test function. */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION)
annotation class Tag(vararg val value: String)
