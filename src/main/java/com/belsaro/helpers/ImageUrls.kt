/*
 * Build image URLs by inserting an id or name into fixed paths.
 */
package com.belsaro.helpers

fun buildPartnerImageUrl(partnerId: String) =
    "https://media.example/images/$partnerId.png"


fun buildFlagUrl(name: String) =
    "https://media.example/images/flags/$name.png"
