/*
 * Builds one Volley RequestQueue, on first use, and starts it at once. The queue caches on disk
 * under the app's cache directory and sends requests through a HurlStack. sendBasicArrayRequest
 * adds a GET request for a JSON array, and Volley calls the listener or the error listener with
 * the result.
 */
package com.eltevel

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.BasicNetwork
import com.android.volley.toolbox.DiskBasedCache
import com.android.volley.toolbox.HurlStack
import java.io.File
import org.json.JSONArray

/**
 * One Volley queue for the whole app.
 */
class MyRequestQueue private constructor(context: Context) {
    // Built as Volley.newRequestQueue does on API 9+, without its legacy Apache HTTP branch.
    val requestQueue: RequestQueue =
        RequestQueue(DiskBasedCache(File(context.cacheDir, "volley")), BasicNetwork(HurlStack())).apply { start() }

    fun sendBasicArrayRequest(url: String, listener: Response.Listener<JSONArray>, errorListener: Response.ErrorListener) {
        requestQueue.add(JsonArrayRequest(url, listener, errorListener))
    }

    companion object {
        private var instance: MyRequestQueue? = null

        /**
         * Synchronized so that two first calls at once still build only one queue. Later calls
         * ignore their context and return the first instance.
         */
        @Synchronized
        fun getInstance(context: Context): MyRequestQueue =
            instance ?: MyRequestQueue(context).also { instance = it }
    }
}
