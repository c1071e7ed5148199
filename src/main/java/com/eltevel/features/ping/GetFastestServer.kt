/*
 * Chooses a server by pinging each one in list order, adding its pingBias, and returning either
 * the first whose biased ping is below its own lessThan, or otherwise the lowest biased ping.
 * Servers whose ping throws are logged and skipped, and a PingError Left comes back when none
 * succeed. A background IO job also re-pings the servers and stores the sorted (server, ping)
 * pairs in Config.serverStats.
 */
package com.eltevel.features.ping

import com.eltevel.Config
import com.eltevel.core.exception.Failure
import com.eltevel.core.functional.Either
import com.eltevel.core.interactor.UseCase
import com.eltevel.models.Server
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

class GetFastestServer(
    val pingProcessor: PingProcessor
) : UseCase<Server, List<Server>>() {
    override suspend fun run(params: List<Server>): Either<Failure, Server> {
        for (server in params) {
            Timber.tag("GetFastestServer")
                .d("%s %s %d %d", server.address, server.serverStatusUrl, server.pingBias, server.lessThan)
        }

        var fastest: Pair<Long, Server>? = null
        for (server in params) {
            try {
                val item = pingProcessor
                    .pingServer(server)
                    .let { it + server.pingBias }
                    .let { Pair(it, server) }
                // Early exit: ping 80 plus bias 20 gives 100, under a lessThan of 150, so this
                // server wins even if a later one is faster.
                if (item.first < item.second.lessThan) {
                    println("skipped others")
                    fastest = item
                    break // skip others and return fast server
                }
                // Strict less-than, so on a tie the earlier server in the list is kept.
                if (fastest == null || item.first < fastest.first) {
                    fastest = item
                }
            } catch (e: Throwable) {
                Timber.d(e, "Could not ping server ${server.address}")
            }
        }
        val server = fastest?.second


        // Not awaited, so run returns before Config.serverStats is updated.
        GlobalScope.launch(Dispatchers.IO) {
            Config.serverStats =
                params.mapNotNull { server ->
                    try {
                        pingProcessor.pingServer(server)
                        pingProcessor
                            .pingServer(server)
                            .let { it + server.pingBias }
                            .let { Pair(server, it) }
                    } catch (e: Throwable) {
                        Timber.d(e)
                        null
                    }
                }.sortedBy { (_, ping) -> ping }
        }

        // Null when params is empty or every ping threw.
        return if (server == null) {
            Either.Left(Failure.PingError("Could not ping any server"))
        } else {
            Either.Right(server)
        }
    }
}
