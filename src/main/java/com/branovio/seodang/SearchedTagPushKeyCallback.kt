/*
 * OkHttp callback for the push key request that only logs. Any body that parses as a JSON object
 * counts as success, whatever the HTTP status; failed calls and bodies that are not JSON objects
 * are logged as failures.
 */
package com.branovio.seodang

import android.util.Log

import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

class SearchedTagPushKeyCallback : Callback {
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
