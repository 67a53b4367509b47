/*
 * JSON body for the token request: an action name plus a payload object holding the client.
 */
package com.belsaro.api.request

import com.google.gson.annotations.SerializedName

class ClientActionRequest(@SerializedName("action") private val action: String,
                          @SerializedName("payload") private val payload: ClientPayload){

    class ClientPayload(@SerializedName("client") private val client: String){}
}
