package com.velvilia.player.data

import com.google.gson.annotations.SerializedName

/**
 * The reply of player_api.php without an action; either part is null when the provider omits it.
 */
data class XtreamAuthResponse(
    @SerializedName("user_info") val userInfo: XtreamUserInfo?,
    @SerializedName("server_info") val serverInfo: XtreamServerInfo?,
)
