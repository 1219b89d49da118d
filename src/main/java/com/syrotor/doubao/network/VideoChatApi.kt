/*
 * Uploads a question, a session id and one image frame to an HTTP backend as a multipart form, and
 * turns the JSON reply into a VideoChatResponse; a separate call probes the backend's health
 * endpoint. Both calls move to the IO dispatcher, run a blocking call on one shared OkHttp client,
 * and return a Result instead of throwing. Error replies are searched for a JSON "message" field,
 * with the HTTP status code used when that is blank.
 */
package com.syrotor.doubao.network

import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONArray
import org.json.JSONObject

class VideoChatApi(
    private val baseUrl: String
) {
    /**
     * The 120-second read timeout bounds each wait for bytes of the reply, and the 60-second write
     * timeout covers sending the frame upload.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    suspend fun sendVideoChat(
        sessionId: String,
        question: String,
        frame: File
    ): Result<VideoChatResponse> = withContext(Dispatchers.IO) {
        // Transport errors, the error() thrown for non-2xx codes and JSON parse failures all end
        // up as Result.failure.
        runCatching {
            Log.d(
                TAG,
                "send video chat baseUrl=$baseUrl session=$sessionId question=$question frameBytes=${frame.length()}"
            )
            val body = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("session_id", sessionId)
                .addFormDataPart("question", question)
                .addFormDataPart(
                    "frame",
                    frame.name,
                    frame.asRequestBody("image/jpeg".toMediaType())
                )
                .build()

            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/video-chat")
                .post(body)
                .build()

            client.newCall(request).execute().use { response ->
                val payload = response.body?.string().orEmpty()
                Log.d(TAG, "video chat response code=${response.code} bytes=${payload.length}")
                if (!response.isSuccessful) {
                    // For example, a 500 reply with body {"message":"busy"} fails with "busy",
                    // while a 500 reply with a non-JSON body fails with "500".
                    error(parseErrorMessage(payload).ifBlank { response.code.toString() })
                }
                parseResponse(payload)
            }
        }
    }

    suspend fun health(): Result<Boolean> = withContext(Dispatchers.IO) {
        runCatching {
            Log.d(TAG, "health check baseUrl=$baseUrl")
            val request = Request.Builder()
                .url("${baseUrl.trimEnd('/')}/api/health")
                .get()
                .build()
            // A non-2xx reply gives success(false); only transport exceptions give a failure.
            client.newCall(request).execute().use { it.isSuccessful }
        }
    }

    private fun parseResponse(payload: String): VideoChatResponse {
        val json = JSONObject(payload)
        // A missing "steps" array becomes an empty list, and blank entries are dropped by the
        // filter.
        val stepsJson = json.optJSONArray("steps") ?: JSONArray()
        val steps = buildList {
            for (index in 0 until stepsJson.length()) {
                add(stepsJson.optString(index))
            }
        }.filter { it.isNotBlank() }
        // Missing string fields become empty strings, missing flags become false, and confidence
        // defaults to "medium".
        return VideoChatResponse(
            requestId = json.optString("request_id"),
            sessionId = json.optString("session_id"),
            answer = json.optString("answer"),
            summary = json.optString("summary"),
            steps = steps,
            needRetake = json.optBoolean("need_retake", false),
            safetyWarning = json.optBoolean("safety_warning", false),
            safetyMessage = json.optString("safety_message"),
            confidence = json.optString("confidence", "medium")
        )
    }

    private fun parseErrorMessage(payload: String): String {
        // An invalid JSON body or a body with no "message" field both yield an empty string.
        return runCatching { JSONObject(payload).optString("message") }.getOrDefault("")
    }

    companion object {
        private const val TAG = "SyroTorApi"
    }
}
