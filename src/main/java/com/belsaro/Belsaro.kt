/*
 * Holds one shared SDK entry point. The host app passes a BelsaroConfig to init, then calls
 * startSDK to open BelsaroMainActivity. That activity reads the same config back through instance,
 * so init must run first.
 */
package com.belsaro

import android.content.Context
import android.content.Intent
import androidx.annotation.Keep

@Keep
class Belsaro private constructor() {

    companion object {
        private var belsaro: Belsaro? = null
        /**
         * Created on first access and reused after that.
         */
        val instance: Belsaro
            get() {
                if (belsaro == null) {
                    belsaro = Belsaro()
                }
                return belsaro!!
            }
    }

    /**
     * Reading this before init throws UninitializedPropertyAccessException.
     */
    lateinit var config: BelsaroConfig

    fun init(config: BelsaroConfig) {
        this.config = config
    }

    fun startSDK(context: Context) {
        context.startActivity(Intent(context, BelsaroMainActivity::class.java))
    }

    @Keep
    interface BelsaroResultListener {
        fun onAccountConnected(accountId: String, userId: String)
        fun onAccountRemoved(accountId: String, userId: String)
        fun onUserCreated(userToken: String, userId: String)
        fun onError(error: BelsaroErrorType)
        fun onTokenExpired(handler: (userId: String) -> Unit)
        fun onClose()
    }

}
