/*
 * Sends the interface's requests through Volley. Each method builds a request to basePath plus
 * path, attaches listeners that call completionHandler, and adds the request to the queue held by
 * MemberMeApp. On success the handler gets the body and true. On failure it gets the server's
 * error body decoded as UTF-8, or the error's own text, with false. Because getInstance() is
 * called with ?., a null app instance means nothing is queued and the handler is never called.
 */
package io.validate.memberme.webservices

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyLog
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest

import io.validate.memberme.MemberMeApp

import java.util.HashMap

import org.json.JSONObject

class ServiceVolley:ServiceInterface{

    val TAG = ServiceVolley::class.java.simpleName
    /**
     * Taken from the system property memberme.api when set, else the default; paths are appended
     * directly, so each path must begin with a slash.
     */
    val basePath:String = System.getProperty("memberme.api", "https://api.service.example/api");

    override fun get(path: String, headers: HashMap<String, String>, completionHandler:(response: String, result: Boolean) -> Unit ) {

         // The anonymous subclass exists only to override getHeaders so it returns the caller's
         // map.
         val stringReq = object : StringRequest(Request.Method.GET, basePath + path, Response.Listener<String>
         { _response ->
             Log.d(TAG, _response);
             completionHandler(_response,true)

         }, Response.ErrorListener { _error ->

             _error.printStackTrace()
             // An error without a response body (timeout, no connection) hands on the error's text.
             completionHandler(_error.networkResponse?.data?.toString(Charsets.UTF_8) ?: _error.toString(), false)

         }) {
             //This is for Headers If You Needed
             override fun getHeaders(): Map<String, String> {
                 return headers
             }
         }
        MemberMeApp.getInstance()
            ?.addToRequestQueue(stringReq)

    }

    override fun post(path: String, headers: HashMap<String, String>, params: JSONObject, completionHandler: (response: String, result: Boolean) -> Unit) {
        // Sends params as the JSON body; the success listener receives the reply already parsed
        // into a JSONObject, so it is turned back into a string.
        val jsonObjReq = object : JsonObjectRequest(Request.Method.POST, basePath + path, params, Response.Listener<JSONObject> {
                _response ->
            completionHandler(_response.toString(), true)
        }, Response.ErrorListener { _err ->
            VolleyLog.e(TAG, "/post request fail! Error: ${_err.message}")
            completionHandler(_err.networkResponse?.data?.toString(Charsets.UTF_8) ?: _err.toString(), false)

        })
        {
            // Only logs the network time in milliseconds, then leaves parsing to
            // JsonObjectRequest.
            override fun parseNetworkResponse(response: NetworkResponse?): Response<JSONObject> {
                Log.d(TAG, "${response?.networkTimeMs}")
                return super.parseNetworkResponse(response)
            }
            //This is for Headers If You Needed
            override fun getHeaders(): Map<String, String> {
                return headers
            }
        }


        // Each attempt waits up to 10000 ms (10 s) before retrying, with Volley's default retry
        // count and backoff multiplier.
        jsonObjReq.retryPolicy =
                DefaultRetryPolicy(
                    10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT)
        // Adding JsonObject request to request queue
        MemberMeApp.getInstance()
            ?.addToRequestQueue(jsonObjReq, TAG)

    }

    override fun get(path: String, completionHandler: (response: String, result: Boolean) -> Unit) {
        // The two-argument StringRequest constructor defaults to GET, and no headers are attached.
        val stringReq = StringRequest(basePath + path, Response.Listener<String>
        { _response ->
            Log.d(TAG, _response);
            completionHandler(_response,true)

        }, Response.ErrorListener { _error ->

            _error.printStackTrace()
            completionHandler(_error.networkResponse?.data?.toString(Charsets.UTF_8) ?: _error.toString(), false)

        })

        MemberMeApp.getInstance()
            ?.addToRequestQueue(stringReq)

    }

    companion object {
        /**
         * Returns true only when an active network exists and reports itself connected; no active
         * network, or one not yet connected, gives false.
         */
        fun isNetworkAvailable(context: Context): Boolean {
            val connectivityManager = context
                .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            var isNetworkAvailable = false
            if (connectivityManager.activeNetworkInfo != null) {
                val activeNetworkInfo = connectivityManager
                    .activeNetworkInfo!!
                if (activeNetworkInfo.isConnected) {
                    isNetworkAvailable = true
                }
            }
            return isNetworkAvailable
        }
    }

}
