/*
 * Groups UI, computation and IO coroutine dispatchers; each defaults to the matching standard
 * dispatcher and can be replaced.
 */
package com.belvovio.ddna.core

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

data class CoroutinesDispatcherProvider(
        val ui: CoroutineDispatcher = Dispatchers.Main,
        val computation: CoroutineDispatcher = Dispatchers.Default,
        val io: CoroutineDispatcher = Dispatchers.IO
)
