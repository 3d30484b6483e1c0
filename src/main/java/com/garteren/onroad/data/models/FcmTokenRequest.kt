/*
 * Request body whose single string field Gson writes under the key fcm_token.
 */
package com.garteren.onroad.data.models

import com.google.gson.annotations.SerializedName

data class FcmTokenRequest(
    @SerializedName("fcm_token") val fcmToken: String
)
