/*
 * Logs the outcome of the push key request without checking the status code. A transport failure,
 * or a body that is not a JSON object, is logged as failed; any JSON object is logged as success.
 */
package com.branovio.seodang

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class SelectedTagPushKeyCallback : Callback {
    override fun onFailure(call: Call, e: IOException) {
        e.printStackTrace()
        Log.d("failed pushKey", "failed request : $e")
    }

    override fun onResponse(call: Call, response: Response) {
        try {
            val myResponse: String = response.body()!!.string()
            val jsonResponse = JSONObject(myResponse)
            Log.d("success pushKey", "Success request : $jsonResponse")
        } catch (e: JSONException) {
            e.printStackTrace()
            Log.d("failed pushKey", "JSONException request : $e")
        }
    }
}
