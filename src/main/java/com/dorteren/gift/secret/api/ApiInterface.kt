/*
 * Declares the HTTP endpoints for posting exchanges, resend requests and log events, and builds a
 * Retrofit implementation of them. Each call returns an RxJava Observable, so no request is sent
 * until something subscribes. create() combines a lenient Gson converter, a scalars converter, an
 * RxJava2 call adapter and an OkHttp client that carries a ConnectivityInterceptor built from the
 * given context.
 */
package com.dorteren.gift.secret.api

import android.content.Context

import com.google.gson.GsonBuilder
import com.dorteren.gift.secret.entities.Event
import com.dorteren.gift.secret.entities.ResendEmail
import com.dorteren.gift.secret.error.ConnectivityInterceptor

import io.reactivex.Observable

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import retrofit2.http.Body
import retrofit2.http.Headers
import retrofit2.http.POST

interface ApiInterface {

    /**
     * Both exchange calls post to the same path; this one serializes an Event, and the next one
     * sends a body already prepared as a String.
     */
    @Headers("Content-Type: application/json")
    @POST("exchange2017_postal.php")
    fun sendExchange(@Body body:Event): Observable<Any>

    @Headers("Content-Type: application/json")
    @POST("exchange2017_postal.php")
    fun sendExchangeJson(@Body body:String): Observable<Any>

    /**
     * The action is passed as a query string on the relative path, so resend and log share one
     * path.
     */
    @POST("api/send.php?action=resend")
    fun sendToOne(@Body body:ResendEmail): Observable<Any>

    @POST("api/send.php?action=log")
    fun sendLogEvent(@Body body:Event): Observable<Any>

    companion object {
      fun create(context: Context): ApiInterface {
          val interceptor = HttpLoggingInterceptor()
          interceptor.level = HttpLoggingInterceptor.Level.BASIC

          val httpClient = OkHttpClient.Builder()
          httpClient.followRedirects(false)
          httpClient.addInterceptor(interceptor)

          val gson = GsonBuilder()
              .setLenient()
              .create()

          val client = OkHttpClient
                  .Builder()
                  .addInterceptor(ConnectivityInterceptor(context))
                  .build()

          val retrofit = Retrofit.Builder()
              .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
              .addConverterFactory(GsonConverterFactory.create(gson))
              .addConverterFactory(ScalarsConverterFactory.create())
              .baseUrl(System.getProperty("secretgift.api.url", "https://secretgift.example/"))
              .client(client)
              .build()

          return retrofit.create(ApiInterface::class.java)
      }
    }
}
