/*
 * Gson model holding an image string and an address read from the JSON key "adres".
 */
package com.eltevel.models

import com.google.gson.annotations.SerializedName

data class ExitMessage(
    val img: String,
    @SerializedName("adres") val address: String
)
