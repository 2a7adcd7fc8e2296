package com.branovio.seodang

import android.util.Log
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Logs the push key registration outcome; nothing is retried or returned.
 */
class PushKeyRegistrationCallback : Callback{
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        Log.d("failed pushKey", "failed request : ${e.toString()}")
    }

    override fun onResponse(call: Call, response: Response) {
        try{
            // A missing body throws a null-pointer error that this catch does not handle.
            val result = response.body!!.string()
            val jsonObject = JSONObject(result)
            Log.d("success pushKey", "Success request : ${jsonObject.toString()}")
        } catch (e :JSONException){
            e.printStackTrace()
            Log.d("failed pushKey", "JSONException request : ${e.toString()}")
        }
    }
}
