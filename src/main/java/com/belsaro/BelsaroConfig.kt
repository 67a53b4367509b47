/*
 * Gathers the SDK settings through a fluent Builder whose setters each return the builder itself.
 * build then copies the collected values into a BelsaroConfig whose fields are read-only, except
 * userToken, which stays writable. Options that are never set keep the builder's defaults.
 */
package com.belsaro

import androidx.annotation.Keep

@Keep
class BelsaroConfig(
    val pluginKey: String,
    val apiHost: String,
    var userToken: String?,
    val dataPartners: Array<String>?,
    val onBelsaroResultListener: Belsaro.BelsaroResultListener,
    val companyName: String?,
    val showUserConsentOptions: Boolean,
    val permissions: Array<String>
) {

    @Keep
    class Builder {
        private var pluginKey = ""
        private var apiHost = ""
        private var userToken: String? = null
        private var dataPartners: Array<String>? = arrayOf()
        private var companyName: String? = null
        private var showUserConsentOptions: Boolean = true
        /**
         * This default stays when permissions is never called or is called with an empty array.
         */
        private var permissions: Array<String> = arrayOf("scan-historical-info", "scan-future-info")

        /**
         * Must be set through setCallbackListener before build, or reading it in build throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var onBelsaroResultListener: Belsaro.BelsaroResultListener

        /**
         * Omitting userToken leaves it null, so BelsaroMainActivity starts by fetching a client id
         * instead of applying a token.
         */
        fun loginWith(pluginKey: String, apiHost: String, userToken: String? = null) = apply {
            this.pluginKey = pluginKey
            this.apiHost = apiHost
            this.userToken = userToken
        }

        fun dataPartners(dataPartners: Array<String>?) = apply {
            this.dataPartners = dataPartners
        }

        fun companyName(companyName: String) = apply {
            this.companyName = companyName
        }

        fun permissions(permissions: Array<String>) = apply {
            // An empty array is ignored and the earlier list stays. A non-empty array replaces it
            // by reference.
            if (permissions.isNotEmpty()) this.permissions = permissions
        }

        fun showUserConsentOptions(value: Boolean) = apply {
            this.showUserConsentOptions = value
        }

        fun setCallbackListener(onBelsaroResultListener: Belsaro.BelsaroResultListener) = apply {
            this.onBelsaroResultListener = onBelsaroResultListener
        }

        fun build() =
            BelsaroConfig(
                pluginKey,
                apiHost,
                userToken,
                dataPartners,
                onBelsaroResultListener,
                companyName,
                showUserConsentOptions,
                permissions
            )
    }

}
