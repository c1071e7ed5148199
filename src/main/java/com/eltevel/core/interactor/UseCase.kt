/*
 * Runs the subclass's suspend run on Dispatchers.IO within the caller's scope, then passes its
 * Either result to onFailure or onSuccess from a second coroutine in that scope's own context.
 */
package com.eltevel.core.interactor

import com.eltevel.core.exception.Failure
import com.eltevel.core.functional.Either
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

abstract class UseCase<out Type, in Params> where Type : Any {

    abstract suspend fun run(params: Params): Either<Failure, Type>

    fun execute(parentScope: CoroutineScope, params: Params, onSuccess: (Type) -> Unit, onFailure: (Failure) -> Unit) {
        val backgroundJob = parentScope.async(Dispatchers.IO) { run(params) }
        // Awaiting the deferred in a separate launch keeps callbacks off the IO dispatcher.
        parentScope.launch { backgroundJob.await().either(onFailure, onSuccess) }
    }

    class None
}
