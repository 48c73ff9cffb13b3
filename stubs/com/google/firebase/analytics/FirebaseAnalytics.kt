// Stand-in for Firebase Analytics' FirebaseAnalytics (plain stand-in): each logged event is written
// to the log (tag "FirebaseAnalytics") with its parameters.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name $params")
    }

    object Param {
        const val CONTENT_TYPE = "content_type"
    }

    object Event {
        const val SELECT_CONTENT = "select_content"
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context) = instance
    }
}
