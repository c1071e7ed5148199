/*
 * Gives each view model a main-dispatcher coroutine scope under one parent job, which onCleared
 * cancels so every coroutine launched in it stops with the view model.
 */
package com.eltevel.core.platform

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlin.coroutines.CoroutineContext

abstract class CoroutineViewModel : ViewModel(), CoroutineScope {
    private val parentJob = Job()
    override val coroutineContext: CoroutineContext get() = parentJob + Dispatchers.Main

    override fun onCleared() {
        super.onCleared()
        parentJob.cancel()
    }
}
