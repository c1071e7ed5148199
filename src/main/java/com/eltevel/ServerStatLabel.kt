/*
 * Formats a server and latency pair as the address followed by " - 42ms" for a latency of 42.
 */
package com.eltevel

import com.eltevel.models.Server

object ServerStatLabel : (Pair<Server, Long>) -> String {
    override fun invoke(it: Pair<Server, Long>): String =
        it.first.address.plus(" - ").plus(it.second).plus("ms")
}
