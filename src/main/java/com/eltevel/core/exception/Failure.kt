package com.eltevel.core.exception

/**
 * The failures a use case hands back instead of throwing.
 */
sealed class Failure {
    class NetworkConnection : Failure()
    class ServerError : Failure()
    class PingError(val message: String) : Failure()
}

class NetworkConnectionException : Exception()

class PingException(message: String?) : Exception(message)
