package com.jetbrains.integrations.testrail.imports

import java.net.UnknownHostException

import kotlinx.coroutines.CoroutineScope

// Reports a host that could not be resolved to the failure callback
internal fun unknownHostFailure(
    onFailure: suspend CoroutineScope.(String) -> Unit,
    uhe: UnknownHostException
): suspend CoroutineScope.() -> Unit = { onFailure("Unknown host: " + uhe.message) }

// Reports any other connection error, falling back to the exception class name
internal fun connectionFailure(
    onFailure: suspend CoroutineScope.(String) -> Unit,
    e: Exception
): suspend CoroutineScope.() -> Unit = { onFailure(e.message ?: e.javaClass.name) }
