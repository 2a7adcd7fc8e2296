package com.branovio.seodang

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the HTTP response for push key registration; failures are only printed.
 */
class PushKeyRegistrationCallback: Callback{
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // body()!! throws if the response has no body; only JSONException is caught here.
            val responseData = response.body()!!.string()
            val jsonResponse = JSONObject(responseData)

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }
}
