/*
 * Runs a fastest-server search and publishes its outcome as LiveData. findFastestServer passes the
 * list to GetFastestServer with this view model as scope. A success goes to fastestServer and a
 * Failure goes to failure.
 */
package com.eltevel.features.ping

import androidx.lifecycle.MutableLiveData
import com.eltevel.core.exception.Failure
import com.eltevel.core.platform.CoroutineViewModel
import com.eltevel.models.Server
import timber.log.Timber

class FastestServerViewModel(private val getFastestServer: GetFastestServer) : CoroutineViewModel() {

    companion object {
        val TAG: String = FastestServerViewModel::class.java.canonicalName!!
    }

    val fastestServer: MutableLiveData<Server> = MutableLiveData()
    var failure: MutableLiveData<Failure> = MutableLiveData()

    fun findFastestServer(servers: List<Server>) {
        getFastestServer.execute(this, servers, ::handleFastestServer, ::handleFastestServerFailure)
    }

    private fun handleFastestServer(server: Server) {
        Timber.d("Picked the fastest server ${server.address}")
        // LiveData's value setter must run on the main thread, so these callbacks must be
        // delivered there.
        fastestServer.value = server
    }

    private fun handleFastestServerFailure(failure: Failure) {
        this.failure.value = failure
    }
}
