/*
 * Gson maps a JSON "results" array onto LinkedItem objects. Each item has identity, type and
 * status fields and an optional configuration describing its username and password inputs.
 * Constructor properties use @field so each annotation lands on the backing field that Gson reads.
 * The classes have no no-arg constructor, so Gson fills fields directly and does not enforce the
 * non-null types of id and name when those keys are missing.
 */
package com.belsaro.api.models

import com.google.gson.annotations.SerializedName

class LinkedItemsResponse {
    @SerializedName("results")
    var results: List<LinkedItem>? = null

    class LinkedItem(
        @field:SerializedName("id") val id: String,
        @field:SerializedName("name") val name: String,
        @field:SerializedName("type") val type: String?,
        @field:SerializedName("configuration") val configuration: LinkedItemConfiguration?,
        @field:SerializedName("status") var status: String?,
        @field:SerializedName("error_code") var errorCode: String?,
        @field:SerializedName("accountId") var accountId: String?,
        @field:SerializedName("is_disabled") var isDisabled: Boolean
    ) {
        /**
         * These private fields have no accessor, so only Gson, through reflection, fills them.
         */
        @SerializedName("created_by")
        private val createdBy: String? = null

        @SerializedName("created_at")
        private val createdAt: String? = null

        @SerializedName("updated_at")
        private val updatedAt: String? = null

        @SerializedName("deleted_at")
        private val deletedAt: String? = null

        @SerializedName("has_two_fa")
        private val hasTwoFa: Boolean? = null

        class LinkedItemConfiguration(
            @field:SerializedName("logo_url") val logoUrl: String?,
            @field:SerializedName("password") val password: LinkedItemPasswordField?,
            @field:SerializedName("username") val username: LinkedItemUsernameField?
        ) {
            /**
             * type and label are lateinit: if the JSON omits either one, reading it throws
             * UninitializedPropertyAccessException.
             */
            class LinkedItemUsernameField {
                @SerializedName("type")
                lateinit var type: String

                @SerializedName("label")
                lateinit var label: String
            }

            class LinkedItemPasswordField {
                @SerializedName("type")
                lateinit var type: String

                @SerializedName("label")
                lateinit var label: String
            }
        }
    }
}
