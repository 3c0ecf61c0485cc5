@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package com.belvovio.ddna.viewmodel

import com.belvovio.ddna.models.HomeActivityActions
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.CoroutineScope

/**
 * Coroutine body that publishes a progress update to the home screen actions.
 */
internal class HomeViewModelUpdateProgress(
    private val model: HomeViewModel,
    private val progress: Int,
    completion: Continuation<HomeViewModelUpdateProgress>?,
) : SuspendLambda(2, completion as Continuation<Any?>?), Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invokeSuspend(`$result`: Result<Any?>): Any? {
        // Rethrows when resumed with a failure, so no progress is published after an error.
        `$result`.getOrThrow()
        this.model.getHomeActions.setValue(HomeActivityActions.UpdateProgress(this.progress))
        return Unit
    }

    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        // The scope argument is ignored; each call gets a new instance with the same model and
        // progress.
        return HomeViewModelUpdateProgress(this.model, this.progress, completion as Continuation<HomeViewModelUpdateProgress?>)
    }

    /**
     * Runs a new copy from the start with a successful Unit result.
     */
    override fun invoke(p1: CoroutineScope, p2: Continuation<Unit>): Any? = (create(p1, p2) as HomeViewModelUpdateProgress).invokeSuspend(Result.success(Unit))
}
