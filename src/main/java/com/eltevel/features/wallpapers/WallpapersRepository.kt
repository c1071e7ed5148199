/*
 * Repository for the wallpaper list. Its network implementation checks connectivity, runs the call
 * synchronously, and maps every outcome to an Either holding a failure or the list.
 */
package com.eltevel.features.wallpapers

import com.eltevel.core.exception.Failure
import com.eltevel.core.functional.Either
import com.eltevel.core.functional.Either.Left
import com.eltevel.core.functional.Either.Right
import com.eltevel.core.platform.NetworkHandler
import retrofit2.Call

interface WallpapersRepository {
    fun wallpapers(): Either<Failure, List<String>>

    class Network(private val networkHandler: NetworkHandler, private val service: WallpapersService) : WallpapersRepository {

        override fun wallpapers(): Either<Failure, List<String>> =
            when (networkHandler.isConnected) {
                true -> request(service.wallpapers(),  {it} , emptyList())
                // A null connection state is treated the same as offline.
                false, null -> Left(Failure.NetworkConnection())
            }

        private fun <T, R> request(call: Call<T>, transform: (T) -> R, default: T): Either<Failure, R> {
            return try {
                val response = call.execute()
                when (response.isSuccessful) {
                    // A successful response with no body yields the default, which here is an
                    // empty list.
                    true -> Right(transform((response.body() ?: default)))
                    false -> Left(Failure.ServerError())
                }
            } catch (exception: Throwable) {
                // Any thrown error, such as an I/O failure, is reported as a server error.
                Left(Failure.ServerError())
            }
        }
    }
}
