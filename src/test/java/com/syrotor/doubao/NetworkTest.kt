/*
 * Runs the two network clients, VideoChatApi and RtcSessionApi, against a local MockWebServer
 * under Robolectric and checks both the requests they send and how they turn replies into results.
 * Each test queues canned responses with reply, makes one call per queued response, then reads
 * back what the server received with takeRequest. JUnit builds a fresh instance for every test, so
 * each test gets its own started server, and tearDown shuts it down afterwards.
 * VideoChatResponse.displayText is checked on its own, without the server.
 */
package com.syrotor.doubao

import com.syrotor.doubao.network.RtcSessionApi
import com.syrotor.doubao.network.VideoChatApi
import com.syrotor.doubao.network.VideoChatResponse
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class NetworkTest {
    private val server = MockWebServer().apply { start() }
    private val baseUrl = server.url("/").toString()

    @After
    fun tearDown() = server.shutdown()

    /**
     * The server answers requests in the order the responses were queued, one per request, so the
     * calls in a test must follow the order of its reply calls.
     */
    private fun reply(code: Int, body: String) = server.enqueue(MockResponse().setResponseCode(code).setBody(body))

    @Test
    fun videoChatSendsFormAndDropsBlankSteps() = runBlocking {
        // The steps array holds a blank entry " " between "a" and "b"; the assertion below expects
        // only the non-blank steps to remain.
        reply(200, """{"request_id":"r1","answer":"belt","steps":["a"," ","b"]}""")
        val frame = File.createTempFile("frame", ".jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val response = VideoChatApi(baseUrl).sendVideoChat("s1", "why", frame).getOrThrow()
        val request = server.takeRequest()
        assertEquals("/api/video-chat", request.path)
        val body = request.body.readUtf8()
        // Multipart parts are matched as raw text: the session_id part must carry Content-Length 2
        // for the two bytes of "s1", then a blank line and the value.
        assertTrue(body.contains("name=\"session_id\"\r\nContent-Length: 2\r\n\r\ns1"))
        assertTrue(body.contains("name=\"frame\"; filename=\"${frame.name}\"\r\nContent-Type: image/jpeg"))
        assertEquals(listOf("a", "b"), response.steps)
        // The reply has no confidence or retake fields, so these assertions pin the defaults,
        // "medium" and false.
        assertEquals("medium", response.confidence)
        assertEquals(false, response.needRetake)
    }

    @Test
    fun videoChatErrorIsBodyMessageElseStatusCode() = runBlocking {
        val frame = File.createTempFile("frame", ".jpg")
        // A JSON message field becomes the failure's message; the non-JSON 502 body below leaves
        // only the status code as text.
        reply(400, """{"message":"问题为空"}""")
        assertEquals("问题为空", VideoChatApi(baseUrl).sendVideoChat("s", "q", frame).exceptionOrNull()?.message)
        reply(502, "bad gateway")
        assertEquals("502", VideoChatApi(baseUrl).sendVideoChat("s", "q", frame).exceptionOrNull()?.message)
    }

    @Test
    fun rtcStartParsesSession() = runBlocking {
        reply(200, """{"app_id":"a","room_id":"r","user_id":"u","token":"t","task_id":"k","server_name":"n","agent_started":true,"agent_error":"e","message":"m"}""")
        val session = RtcSessionApi(baseUrl).startSession().getOrThrow()
        val request = server.takeRequest()
        assertEquals("/api/rtc/session/start", request.path)
        // The start call must send exactly this JSON body, with no other fields and no spacing.
        assertEquals("""{"start_agent":true}""", request.body.readUtf8())
        assertEquals(listOf("a", "r", "u", "t", "k", "n", "e", "m"), with(session) { listOf(appId, roomId, userId, token, taskId, serverName, agentError, message) })
        assertTrue(session.agentStarted)
    }

    @Test
    fun rtcErrorIsMessageElseDetailElseStatusCode() = runBlocking {
        val api = RtcSessionApi(baseUrl)
        // Fields are dropped one at a time to fix the order of preference: message, then detail,
        // then the bare status code for an empty body.
        reply(503, """{"message":"m","detail":"d"}""")
        assertEquals("m", api.startSession().exceptionOrNull()?.message)
        reply(503, """{"detail":"d"}""")
        assertEquals("d", api.startSession().exceptionOrNull()?.message)
        reply(500, "")
        assertEquals("500", api.startSession().exceptionOrNull()?.message)
    }

    @Test
    fun displayTextPrefersSummaryAndShowsSafetyOnlyWithWarning() {
        // Four steps and an empty summary: the expected text is the answer, a blank line and only
        // the first three steps, and "danger" stays hidden while the warning flag is false.
        val response = VideoChatResponse("r", "s", "answer", "", listOf("1", "2", "3", "4"), false, false, "danger", "low")
        assertEquals("answer\n\n1\n2\n3", response.displayText())
        // With a summary set, the summary replaces the answer, and with safetyWarning true the
        // warning text follows after a blank line.
        assertEquals("sum\n\ndanger", response.copy(summary = "sum", steps = emptyList(), safetyWarning = true).displayText())
    }
}
