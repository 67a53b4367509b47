/*
 * Fetches the permissions mapping over Retrofit and delivers it through callbacks. The init block
 * builds one logging HTTP client and one service per instance, with the base URL taken from a
 * system property or a default. getPermissionsMapping enqueues the call with a
 * PermissionsCallback. That callback sends transport failures straight to onError and passes any
 * response to checkResult, which sorts it into success, empty body or error.
 */
package com.belsaro.api

import android.util.Log
import androidx.annotation.Keep
import com.belsaro.errors.ErrorHandler
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

@Keep class FirebaseApi {

    val service: FirebaseService

    init {
        val okHttpClient = buildHttpClient()

        // Retrofit rejects a base URL whose path does not end in a slash, so an overriding
        // property value must end in one too.
        val retrofitBuilder = Retrofit.Builder()
                .baseUrl(System.getProperty("belsaro.permissions.url", "https://permissions-store.example/"))
                .addConverterFactory(GsonConverterFactory.create())
                .client(okHttpClient)

        val retrofit = retrofitBuilder.build()

        this.service = retrofit.create(FirebaseService::class.java)
    }

    fun getPermissionsMapping(onSuccess: (Any) -> Unit, onError: ((Throwable) -> Unit)? = null) {
        // Runs asynchronously; on Android, Retrofit invokes the callbacks on the main thread.
        this.service.getPermissionsMappings().enqueue(PermissionsCallback(this, onError, onSuccess))
    }

    internal class PermissionsCallback(
            private val api: FirebaseApi,
            private val onError: ((Throwable) -> Unit)?,
            private val onSuccess: (Any) -> Unit
    ) : Callback<Any> {

        // API call failed
        override fun onFailure(call: Call<Any>, t: Throwable) {
            this.onError?.invoke(t)
        }

        // API call returned a response
        override fun onResponse(call: Call<Any>, response: Response<Any>) {
            this.api.checkResult(
                    response,
                    this.onSuccess,
                    EmptyBodyAction.instance,
                    RefreshPermissionsAction(this),
                    this.onError
            )
        }

        internal class EmptyBodyAction private constructor() : () -> Unit {
            override fun invoke() = Unit

            companion object {
                val instance = EmptyBodyAction()
            }
        }

        /**
         * When invoked, it reissues the request with the same callbacks, starting a fresh Call
         * rather than retrying the old one.
         */
        internal class RefreshPermissionsAction(private val callback: PermissionsCallback) : () -> Unit {
            override fun invoke() {
                this.callback.api.getPermissionsMapping(this.callback.onSuccess, this.callback.onError)
            }

        }
    }

    // Check API result and response
    internal fun <T> checkResult(
            response: Response<T>?,
            onSuccess: (T) -> Unit,
            onSuccessEmptyBody: () -> Unit,
            onRefreshToken: () -> Unit,
            onError: ((Throwable) -> Unit)? = null
    ) {
        // Because onSuccess and onSuccessEmptyBody run inside the try, an exception thrown by
        // either is also logged and handed to onError.
        try {
            // Throws exception if response's code is problematic
            ErrorHandler.checkResponse(response)

            val body: T? = response?.body()
            if (body != null) {
                onSuccess(body)
            } else {
                // A successful response without a body, such as a 204, ends here; for permissions
                // this is a no-op.
                onSuccessEmptyBody()
            }
        } catch(e: Exception) {
            Log.e("FirebaseApi", "throw exception: " + e.toString())
            // Without an onError the failure is only logged.
            onError?.invoke(e)
        }
    }

    companion object {

        /**
         * Shared instance exposed as a static field to Java callers.
         */
        @JvmField
        val instance = FirebaseApi()
    }
}

/**
 * The client of both APIs: it logs each call with its body.
 */
internal fun buildHttpClient(): OkHttpClient {
    val builder = OkHttpClient.Builder()

    builder.readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(120, TimeUnit.SECONDS)
            .connectTimeout(120, TimeUnit.SECONDS)

    // BODY level logs the headers and full bodies of every request and response sent through this
    // client.
    val logging = HttpLoggingInterceptor()
    // Include headers
    logging.level = HttpLoggingInterceptor.Level.BODY
    builder.addInterceptor(logging)

    return builder.build()
}
