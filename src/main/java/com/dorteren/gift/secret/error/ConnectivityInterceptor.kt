/*
 * Fails each OkHttp request early when the device reports no internet; otherwise forwards a
 * rebuilt, unchanged request down the chain.
 */
package com.dorteren.gift.secret.error

import android.content.Context
import com.elravex.common.DorterenUtilities
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

class ConnectivityInterceptor(private val mContext: Context) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain?): Response {
        // Runs before the chain is touched, so offline calls never reach the network.
        if (!DorterenUtilities.isConnectingToInternet(mContext))
            throw NoInternetException()

        val request = chain!!.request()
        val builder = request.newBuilder()
        return chain.proceed(builder.build())
    }

}
