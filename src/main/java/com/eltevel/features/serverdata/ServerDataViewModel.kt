/*
 * Exposes the initial server data to the UI. initialRequest runs GetServerData with this view
 * model and two callbacks, which put the result or the failure into separate LiveData fields.
 */
package com.eltevel.features.serverdata

import android.util.DisplayMetrics

import androidx.lifecycle.MutableLiveData

import com.eltevel.core.exception.Failure
import com.eltevel.core.platform.CoroutineViewModel
import com.eltevel.models.InitialResponse

class ServerDataViewModel constructor(private val getServerData: GetServerData) : CoroutineViewModel() {
    val initialResponse = MutableLiveData<InitialResponse>()
    var failure: MutableLiveData<Failure>  = MutableLiveData()

    fun initialRequest(displayMetrics: DisplayMetrics) {
        getServerData.execute(this, displayMetrics, ::handleInitialResponse, ::handleInitialFailure)
    }

    private fun handleInitialResponse(initialResponse: InitialResponse) {
        // LiveData allows assigning value only on the main thread, so this callback must be
        // delivered there.
        this.initialResponse.value = initialResponse
    }

    private fun handleInitialFailure(failure: Failure) {
        this.failure.value = failure
    }
}
