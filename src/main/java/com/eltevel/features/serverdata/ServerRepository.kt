/*
 * Fetches the initial data only when the network handler reports a connection, sending the screen
 * size and density with the app id, language and stored entry count. The blocking call's outcome
 * is folded into Either, so callers get Failure values instead of exceptions.
 */
package com.eltevel.features.serverdata

import android.util.DisplayMetrics

import com.eltevel.core.exception.Failure
import com.eltevel.core.functional.Either
import com.eltevel.core.platform.AppContextProvider
import com.eltevel.core.platform.NetworkHandler
import com.eltevel.core.platform.UserPreferences
import com.eltevel.models.InitialResponse

import retrofit2.Call

interface ServerRepository {
    fun initialData(displayMetrics: DisplayMetrics): Either<Failure, InitialResponse>

    class Network
    constructor(private val networkHandler: NetworkHandler,
                        private val appContextProvider: AppContextProvider,
                        private val userPreferences: UserPreferences,
                        private val service: ServerDataService) : ServerRepository {

        override fun initialData(displayMetrics: DisplayMetrics): Either<Failure, InitialResponse> =
            when (networkHandler.isConnected) {
                true -> with(displayMetrics)
                { request(service.initialResponse(appContextProvider.appId, widthPixels, heightPixels,
                    densityDpi, appContextProvider.lang, userPreferences.enterCount),
                    { it }, InitialResponse()) }
                // A null connectivity state is treated the same as offline and returns
                // NetworkConnection without making a request.
                false, null -> Either.Left(Failure.NetworkConnection())
            }

        // An empty body is replaced by the given default before transforming
        private fun <T, R> request(call: Call<T>, transform: (T) -> R, default: T): Either<Failure, R> {
            return try {
                val response = call.execute()
                when (response.isSuccessful) {
                    // A successful response with no body yields the default, which with
                    // initialData's identity transform is an empty InitialResponse().
                    true -> Either.Right(transform(response.body() ?: default))
                    false -> Either.Left(Failure.ServerError())
                }
            } catch (throwable: Throwable) {
                // Every Throwable from execute, including IO errors, is reported as ServerError,
                // the same as an unsuccessful response.
                Either.Left(Failure.ServerError())
            }
        }
    }
}
