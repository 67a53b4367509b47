/*
 * Declares the Retrofit endpoints of the account service: a token request, plugin and data-partner
 * lookups, and account list, fetch, create, update, delete and two-factor actions. Retrofit turns
 * each method into a Call, and each Call must be executed or enqueued once. The account methods
 * take the Authorization header value verbatim, so callers pass the full value.
 */
package com.belsaro.api

import androidx.annotation.Keep
import com.belsaro.api.models.AccountListResponse
import com.belsaro.api.models.AccountResponse
import com.belsaro.api.models.LinkedItemsResponse
import com.belsaro.api.models.ClientRequest
import com.belsaro.api.models.TokenEnvelope
import com.belsaro.api.request.AccountRequest
import com.belsaro.api.request.ClientActionRequest
import com.belsaro.api.request.DataPartnerRequest
import com.belsaro.api.request.TwoFactorAuthRequest
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

@Keep
interface BelsaroService {
    @POST("users/actions")
    fun getToken(@Body request: ClientActionRequest): Call<TokenEnvelope>

    @GET("plugins/{pluginKey}")
    fun getClient(@Path("pluginKey") pluginKey: String): Call<ClientRequest>

    /**
     * The limit of 10000 is fixed in the relative URL, so every call asks for up to that many
     * partners in one page.
     */
    @GET("data-partners?limit=10000")
    fun getDataPartnersList() : Call<LinkedItemsResponse>

    /**
     * JSON Content-Type and Accept headers are declared only here and on the account post, put and
     * two-factor calls.
     */
    @Headers("Content-Type:application/json", "Accept:application/json")
    @GET("accounts")
    fun getAccounts(
        @Header("Authorization") authorization: String,
        @Query("limit") limit: Int,
        @Query("user") user: String
    ) : Call<AccountListResponse>

    @GET("accounts/{id}")
    fun getAccount(@Header("Authorization") authorization: String,
                   @Path("id")accountId: String) : Call<AccountResponse>

    @DELETE("accounts/{id}")
    fun deleteAccount(
        @Header("Authorization") authorization: String,
        @Path("id")accountId: String
    ) : Call<ResponseBody>


    /**
     * Sent as a POST whose body is the field-less DataPartnerRequest.
     */
    @POST("data-partners/{id}")
    fun getDataPartner(
        @Path("id") id: Int,
        @Body request: DataPartnerRequest
    ) : Call<LinkedItemsResponse>

    @Headers("Content-Type:application/json", "Accept:application/json")
    @POST("accounts")
    fun postAccount(
        @Header("Authorization") auth: String,
        @Body request: AccountRequest
    ) : Call<AccountResponse>

    @Headers("Content-Type:application/json", "Accept:application/json")
    @PUT("accounts/{accId}")
    fun putAccount(
        @Path("accId") accId: String,
        @Header("Authorization") auth: String,
        @Body request: AccountRequest
    ) : Call<AccountResponse>

    /**
     * Uses the same actions path style as getToken, but targets one account and needs the
     * Authorization value.
     */
    @Headers("Content-Type:application/json", "Accept:application/json")
    @POST("accounts/{id}/actions")
    fun postTwoFactorAuth(
        @Header("Authorization") auth: String,
        @Path("id") id: String,
        @Body request: TwoFactorAuthRequest
    ) : Call<AccountResponse>
}
