/*
 * Starts and stops a realtime session through a backend's HTTP JSON API, running each blocking
 * call on the IO dispatcher and returning a Result instead of throwing. startSession posts a start
 * flag and turns the JSON reply into an RtcSession. stopSession sends that session's app, room and
 * task ids back to end it. Any non-2xx reply becomes an IllegalStateException carrying the
 * server's message or detail, or else the status code.
 */
package com.syrotor.doubao.network

import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

class RtcSessionApi(
    private val baseUrl: String,
) {
    /**
     * One client per instance is reused by both calls; the 60 s read timeout leaves room for a
     * slow session start.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    suspend fun startSession(): Result<RtcSession> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("start_agent", true)
                .toString()
                .toRequestBody(JSON_MEDIA_TYPE)

            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/rtc/session/start")
                .post(body)
                .build()

            // use closes the response even when the status check below throws.
            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                Log.d(TAG, "start rtc session code=${response.code} bytes=${responseBody.length}")
                if (!response.isSuccessful) {
                    // A 500 with body {"detail":"busy"} yields the message "busy"; a 500 with a
                    // non-JSON body yields "500".
                    val message = parseErrorMessage(responseBody).ifBlank { response.code.toString() }
                    throw IllegalStateException(message)
                }
                // A 2xx reply whose body is not a JSON object makes JSONObject throw, and
                // runCatching turns that into a failed Result.
                parseStartResponse(responseBody)
            }
        }
    }

    /**
     * Only the status matters here; a successful reply body is read but not parsed.
     */
    suspend fun stopSession(session: RtcSession): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            val body = JSONObject()
                .put("app_id", session.appId)
                .put("room_id", session.roomId)
                .put("task_id", session.taskId)
                .toString()
                .toRequestBody(JSON_MEDIA_TYPE)

            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/rtc/session/stop")
                .post(body)
                .build()

            client.newCall(request).execute().use { response ->
                val responseBody = response.body?.string().orEmpty()
                Log.d(TAG, "stop rtc session code=${response.code} bytes=${responseBody.length}")
                if (!response.isSuccessful) {
                    val message = parseErrorMessage(responseBody).ifBlank { response.code.toString() }
                    throw IllegalStateException(message)
                }
            }
        }
    }

    /**
     * optString returns "" for a missing key, so absent fields become empty strings rather than
     * errors.
     */
    private fun parseStartResponse(responseBody: String): RtcSession {
        val root = JSONObject(responseBody)
        return RtcSession(
            appId = root.optString("app_id"),
            roomId = root.optString("room_id"),
            userId = root.optString("user_id"),
            token = root.optString("token"),
            taskId = root.optString("task_id"),
            serverName = root.optString("server_name"),
            agentStarted = root.optBoolean("agent_started", false),
            agentError = root.optString("agent_error"),
            message = root.optString("message"),
        )
    }

    /**
     * Returns "" when the body is not a JSON object or both fields are blank, which lets callers
     * fall back to the status code.
     */
    private fun parseErrorMessage(responseBody: String): String {
        return runCatching {
            val root = JSONObject(responseBody)
            root.optString("message").ifBlank {
                root.optString("detail")
            }
        }.getOrDefault("")
    }

    companion object {
        private const val TAG = "CoalRtcApi"
        internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
