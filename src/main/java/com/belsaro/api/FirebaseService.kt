/*
 * Declares the single GET for permissions.json; with Call<Any>, Gson yields maps, lists, strings,
 * doubles or booleans.
 */
package com.belsaro.api

import androidx.annotation.Keep
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Headers

@Keep interface FirebaseService {

    // Get permissions mappings from Firebase
    @Headers("Content-Type:application/json", "Accept:application/json")
    @GET("permissions.json") fun getPermissionsMappings(): Call<Any>
}
