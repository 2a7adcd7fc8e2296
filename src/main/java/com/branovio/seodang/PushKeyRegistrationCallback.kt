package com.branovio.seodang

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Handles the HTTP response for push key registration; the outcome is only logged, nothing is
 * retried or returned.
 */
class PushKeyRegistrationCallback: Callback{
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        Log.d("failed pushKey", "failed request : ${e.toString()}")
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            // body()!! throws if the response has no body; only JSONException is caught here.
            val responseData = response.body()!!.string()
            val jsonResponse = JSONObject(responseData)
            Log.d("success pushKey", "Success request : ${jsonResponse.toString()}")
        } catch (e: JSONException) {
            e.printStackTrace()
            Log.d("failed pushKey", "JSONException request : ${e.toString()}")
        }
    }
}
