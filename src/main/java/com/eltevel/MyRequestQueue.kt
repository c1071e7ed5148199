package com.eltevel

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import org.json.JSONArray

/**
 * One Volley queue for the whole app.
 */
class MyRequestQueue private constructor(context: Context) {
    val requestQueue: RequestQueue = Volley.newRequestQueue(context.applicationContext)

    fun sendBasicArrayRequest(url: String, listener: Response.Listener<JSONArray>, errorListener: Response.ErrorListener) {
        requestQueue.add(JsonArrayRequest(url, listener, errorListener))
    }

    companion object {
        private var instance: MyRequestQueue? = null

        @Synchronized
        fun getInstance(context: Context): MyRequestQueue =
            instance ?: MyRequestQueue(context).also { instance = it }
    }
}
