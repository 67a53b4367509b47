/*
 * Wraps a Retrofit service for the SDK's server and keeps the session: the current token and its
 * user. A token arrives either from the host through updateTokenWithUserToken or from a
 * registration through getToken, and the account calls then send it as their authorization header.
 * Every call is enqueued with an ApiCallback, which checks the response and hands the body to the
 * caller's success lambda. Failures go to the caller's error lambda, along with a report to the
 * host's listener or a token-expired event. The shared instance builds its client from Belsaro's
 * config, so init must set that config before Api.instance is first used.
 */
package com.belsaro.api

import android.util.Log
import androidx.annotation.Keep
import androidx.lifecycle.MutableLiveData
import com.belsaro.Belsaro
import com.belsaro.BelsaroErrorType
import com.belsaro.api.models.AccountListResponse
import com.belsaro.api.models.AccountResponse
import com.belsaro.api.models.ClientRequest
import com.belsaro.api.models.LinkedItemsResponse
import com.belsaro.api.models.TokenEnvelope
import com.belsaro.api.request.AccountRequest
import com.belsaro.api.request.ClientActionRequest
import com.belsaro.errors.ErrorHandler
import com.belsaro.errors.TokenNotValidException
import com.belsaro.errors.UnauthorizedException
import com.belsaro.errors.UnexpectedStatusException
import com.belsaro.helpers.Event
import com.belsaro.helpers.JwtDecoder
import com.google.gson.JsonParser
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Keep class Api {

    /**
     * Built once in init, so its base URL cannot change afterwards; a later config with another
     * host does not reach this instance.
     */
    val service: BelsaroService

    /**
     * The user of the current token; null until a token is applied or a user is registered.
     */
    var userId: String? = null

    /**
     * Private, so only updateTokenWithUserToken and getToken set it; authorization reads it for
     * every account call.
     */
    private var token: TokenEnvelope.TokenResponse? = null

    /**
     * Set to Event(true) when a response fails with TokenNotValidException. PartnerListFragment
     * observes it and opens the token-expired screen.
     */
    val showTokenExpireError = MutableLiveData<Event<Boolean>>()

    /**
     * Runs when Api.instance is first touched and reads Belsaro.instance.config.apiHost, so
     * Belsaro's init with a config has to come first.
     */
    init {
        val retrofit = Retrofit.Builder()
                .baseUrl(Belsaro.instance.config.apiHost)
                .addConverterFactory(GsonConverterFactory.create())
                .client(buildHttpClient())
                .build()

        this.service = retrofit.create(BelsaroService::class.java)
    }

    /**
     * Keeps a token the host already holds. Throws when its payload can't be read, names no user
     * or is past its expiry ("exp", in seconds).
     */
    fun updateTokenWithUserToken(userToken: String) {
        // Both checks run before anything is stored, so a rejected token leaves the previous token
        // and userId in place.
        val claims = JsonParser.parseString(JwtDecoder.decodePayload(userToken)).asJsonObject
        val user = claims.get("user").asString
        // exp is in seconds and the clock in milliseconds, so exp is scaled by 1000. For example,
        // exp = 100 gives 100000 ms, which is long past, so the call throws
        // TokenNotValidException.
        if (claims.get("exp").asLong * 1000 < System.currentTimeMillis()) throw TokenNotValidException()
        this.token = TokenEnvelope.TokenResponse(userToken, user)
        this.userId = user
    }

    fun getClientId(pluginKey: String, onSuccess: (ClientRequest) -> Unit, onError: (Throwable) -> Unit) {
        this.service.getClient(pluginKey).enqueue(ApiCallback(this, onSuccess, onError))
    }

    /**
     * Registers a user: its token is kept and the host is told of it before onSuccess runs.
     */
    fun getToken(request: ClientActionRequest, onSuccess: (TokenEnvelope) -> Unit, onError: (Throwable) -> Unit) {
        // The lambda runs inside ApiCallback's try block. The token is stored and the host told
        // before onSuccess runs, and a throw from any of these steps reaches onError instead.
        this.service.getToken(request).enqueue(ApiCallback(this, { envelope: TokenEnvelope ->
            this.token = envelope.result
            this.userId = envelope.result.user
            Belsaro.instance.config.onBelsaroResultListener.onUserCreated(envelope.result.token!!, envelope.result.user!!)
            onSuccess(envelope)
        }, onError))
    }

    fun getDataPartners(onSuccess: (LinkedItemsResponse) -> Unit, onError: (Throwable) -> Unit) {
        this.service.getDataPartnersList().enqueue(ApiCallback(this, onSuccess, onError))
    }

    fun getAccounts(onSuccess: (AccountListResponse) -> Unit, onError: (Throwable) -> Unit) {
        // Needs a session first: both the header and the user filter come from the stored token
        // and userId.
        this.service.getAccounts(authorization(), 10000, userId ?: "").enqueue(ApiCallback(this, onSuccess, onError))
    }

    fun getAccount(accountId: String, onSuccess: (AccountResponse) -> Unit, onError: (Throwable) -> Unit) {
        this.service.getAccount(authorization(), accountId).enqueue(ApiCallback(this, onSuccess, onError))
    }

    fun postAccount(request: AccountRequest, onSuccess: (AccountResponse) -> Unit, onError: (Throwable) -> Unit) {
        this.service.postAccount(authorization(), request).enqueue(ApiCallback(this, onSuccess, onError))
    }

    fun putAccount(accountId: String, request: AccountRequest, onSuccess: (AccountResponse) -> Unit, onError: (Throwable) -> Unit) {
        this.service.putAccount(accountId, authorization(), request).enqueue(ApiCallback(this, onSuccess, onError))
    }

    /**
     * The server answers a removal with 204 and no body, which is its success.
     */
    fun deleteAccount(accountId: String, onSuccess: () -> Unit, onError: (Throwable) -> Unit) {
        // Retrofit gives a null body for a 204, so the call reaches the fourth argument; a
        // non-null body is discarded and also ends in onSuccess.
        this.service.deleteAccount(authorization(), accountId)
                .enqueue(ApiCallback(this, { _: ResponseBody -> onSuccess() }, onError, onSuccess))
    }

    private fun authorization(): String = token?.getAuthorizationHeader() ?: ""

    /**
     * Bridges a Retrofit callback to the lambdas: a network failure reports NO_CONNECTION, while a
     * response goes through ErrorHandler first. The api is held only to post showTokenExpireError.
     */
    internal class ApiCallback<T>(
            private val api: Api,
            private val onSuccess: (T) -> Unit,
            private val onError: (Throwable) -> Unit,
            private val onSuccessEmptyBody: () -> Unit = {}
    ) : Callback<T> {

        // API call failed
        override fun onFailure(call: Call<T>, t: Throwable) {
            // The host hears of the failure before the caller's own onError runs.
            Belsaro.instance.config.onBelsaroResultListener.onError(BelsaroErrorType.NO_CONNECTION)
            this.onError(t)
        }

        // API call returned a response; failures of ErrorHandler and of onSuccess go to onError
        override fun onResponse(call: Call<T>, response: Response<T>) {
            try {
                // Throws for a response that ErrorHandler rejects, so onSuccess runs only for
                // accepted ones.
                ErrorHandler.checkResponse(response)
                val body: T? = response.body()
                // A null body, as with 204, goes to onSuccessEmptyBody, which does nothing by
                // default.
                if (body != null) onSuccess(body) else onSuccessEmptyBody()
            } catch (e: Exception) {
                Log.e("Api", "throw exception: $e")
                // Only three exception types get extra handling. An invalid token raises the
                // expiry event, and an unauthorized or unexpected status reports SERVER_ERROR to
                // the host. Any other exception, including one thrown by onSuccess, reaches
                // onError alone.
                when (e) {
                    is TokenNotValidException -> api.showTokenExpireError.value = Event(true)
                    is UnauthorizedException, is UnexpectedStatusException ->
                        Belsaro.instance.config.onBelsaroResultListener.onError(BelsaroErrorType.SERVER_ERROR)
                }
                // Runs for every caught exception, after the host or the event has been notified.
                this.onError(e)
            }
        }
    }

    companion object {

        /**
         * A single instance, created on first access; the fragments read userId and the expiry
         * event from it.
         */
        @JvmField
        val instance = Api()
    }
}
