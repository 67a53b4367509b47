/*
 * Has no fields, so Gson serializes it as an empty object.
 */
package com.belsaro.api.request

class DataPartnerRequest {
}
