/*
 * Wraps the Retrofit UrbeApi service, whose base URL comes from the velvilia.api.url system
 * property when set, else from the build config value. Login trims the username and adds the
 * device's ANDROID_ID and its manufacturer and model as the device name. Every other call takes a
 * token obtained from an earlier login and sends it as a Bearer Authorization header.
 */
package com.velvilia.player.data

import android.content.Context
import android.os.Build
import android.provider.Settings
import com.velvilia.player.BuildConfig

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class UrbeAccountClient {
    private val api = Retrofit.Builder()
        .baseUrl(System.getProperty("velvilia.api.url") ?: BuildConfig.VELVILIA_API_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(UrbeApi::class.java)

    suspend fun login(context: Context, username: String, password: String): UrbeLoginResponse {
        return api.login(
            UrbeLoginRequest(
                username = username.trim(),
                password = password,
                deviceId = deviceId(context),
                deviceName = "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            ),
        )
    }

    suspend fun session(token: String): UrbeSessionResponse = api.session("Bearer $token")

    suspend fun liveCatalog(token: String): CuratedLiveExport = api.liveCatalog("Bearer $token")

    /**
     * Any kind other than MOVIES is sent as the series query value.
     */
    suspend fun vodCatalog(token: String, kind: CatalogKind): CuratedVodExport =
        api.vodCatalog("Bearer $token", if (kind == CatalogKind.MOVIES) "movie" else "series")

    /**
     * Milliseconds are cut to whole seconds, and completed is true inside the last minute:
     * position 5,400,000 of duration 5,430,000 ms sends 5,400 of 5,430 seconds and completed true,
     * while a zero duration never counts as completed.
     */
    suspend fun saveVodHistory(token: String, itemId: String, positionMs: Long, durationMs: Long): Map<String, Any> =
        api.saveVodHistory(
            "Bearer $token",
            VodHistoryRequest(
                itemId = itemId,
                positionSeconds = positionMs / 1000,
                durationSeconds = durationMs / 1000,
                completed = durationMs > 0 && positionMs >= durationMs - 60_000,
            ),
        )

    suspend fun vodItem(token: String, id: String): CuratedVodItem = api.vodItem("Bearer $token", id)

    suspend fun favorite(token: String, id: String, enabled: Boolean): Map<String, Any> =
        api.favorite("Bearer $token", VodFavoriteRequest(id, enabled))

    suspend fun report(token: String, id: String, reason: String): Map<String, Any> =
        api.report("Bearer $token", VodReportRequest(id, reason))

    @Suppress("HardwareIds")
    private fun deviceId(context: Context): String {
        // When the secure setting returns null, a fixed fallback id is sent instead.
        return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "android-tv-unknown"
    }
}
