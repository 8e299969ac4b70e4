/*
 * Declares a Retrofit GET that fetches any full URL with the given Cookie header, returning the
 * raw body.
 */
package com.download.insta.save.model

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Url

interface MediaWebservice {
    @GET
    fun fetchPage(
        @Header("Cookie") cookie: String,
        @Url url: String
    ): Call<ResponseBody>
}
