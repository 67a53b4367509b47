package com.belsaro

import androidx.annotation.Keep

@Keep
enum class BelsaroErrorType {
    /**
     * EXPIRED_TOKEN is sent from BelsaroMainActivity when applying the user token throws.
     */
    NO_CONNECTION, SERVER_ERROR, EXPIRED_TOKEN
}
