/*
 * Publishes itself in a static field from onCreate, so code without a Context can reach
 * addToRequestQueue; getInstance returns null before that. The Volley queue is built on first use,
 * from the application context.
 */
package io.validate.memberme

import android.app.Application
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/**
 * The application: holds the one Volley request queue every web-service call goes through.
 */
class MemberMeApp : Application() {

    private val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    fun <T> addToRequestQueue(request: Request<T>, tag: String = TAG) {
        // Requests added without a tag all share the class's simple name as their tag.
        request.tag = tag
        requestQueue.add(request)
    }

    companion object {
        private val TAG = MemberMeApp::class.java.simpleName
        private var instance: MemberMeApp? = null

        @JvmStatic
        fun getInstance(): MemberMeApp? = instance
    }
}
