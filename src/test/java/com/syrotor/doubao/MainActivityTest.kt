/*
 * Drives MainActivity end to end through Host, with MockWebServer answering as the backend. The
 * dispatcher records every request and answers by path. RTC start returns 503 unless launch(rtc =
 * true) swaps in a session, and video-chat always returns the same summary and step. Each test
 * taps buttons by their words and lets the activity settle. It then checks the lines Host.describe
 * reads off the screen, the latest toast, or the recorded request paths and bodies.
 */
package com.syrotor.doubao

import android.app.AlertDialog
import android.os.Bundle
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import android.view.View
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import stubs.camera.CameraDevice
import stubs.camera.ShadowAnsweringCaptureSession
import stubs.camera.ShadowJpegSurfaceImage
import java.util.concurrent.CopyOnWriteArrayList

/** Each thing a user does, run through MainActivity against MockWebServer as the backend. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAnsweringCaptureSession::class, ShadowJpegSurfaceImage::class])
class MainActivityTest {
    private val server = MockWebServer()
    /**
     * Requests are appended on MockWebServer's threads while the test thread reads them, hence a
     * copy-on-write list.
     */
    private val requests = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * By default the RTC session cannot start, so the app runs on its local camera and the detail
     * text appears on screen.
     */
    private var rtcStart = MockResponse().setResponseCode(503).setBody("""{"detail":"no rtc"}""")
    private lateinit var activity: MainActivity

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                return when (request.path) {
                    "/api/rtc/session/start" -> rtcStart
                    "/api/video-chat" -> MockResponse().setBody("""{"summary":"seen","steps":["check belt"]}""")
                    else -> MockResponse()
                }
            }
        }
        server.start()
    }

    @After
    fun tearDown() {
        Host.shutdown()
        server.shutdown()
        ShadowAudioRecord.clearSource()
    }

    private fun launch(rtc: Boolean = false, agentError: String = "") {
        Host.prepare(server.url("/").toString())
        // agentError goes straight into the JSON, so a non-empty value shows up on screen as the
        // agent's start error.
        if (rtc) rtcStart = MockResponse().setBody(
            """{"app_id":"app","room_id":"room1","user_id":"u1","token":"t","task_id":"task","agent_started":true,"agent_error":"$agentError"}""",
        )
        activity = Host.launch()
        // Waits up to 5 s for the session request, then 300 ms more so that its response is
        // handled.
        Host.settle(activity, 5000) { paths().contains("/api/rtc/session/start") }
        Host.settle(activity, 300)
    }

    private fun paths() = requests.map { it.path }

    private fun screen() = Host.describe(activity.screen)

    private fun tap(word: String, settleMillis: Long = 300) {
        Host.tap(activity, word)
        Host.settle(activity, settleMillis)
    }

    private fun askedQuestion(): String {
        Host.settle(activity, 5000) { paths().contains("/api/video-chat") }
        Host.settle(activity, 300)
        // clone leaves the body buffer unread, so a test can still read the raw bytes afterwards.
        val body = requests.single { it.path == "/api/video-chat" }.body.clone().readUtf8()
        // The regex keeps the value of the multipart part named question, the line after its
        // Content-Length header and blank line, for example 皮带松了吗.
        return Regex("name=\"question\"\\r\\nContent-Length: \\d+\\r\\n\\r\\n(.*)\\r\\n").find(body)!!.groupValues[1]
    }

    @Test
    fun launchStartsRtcSessionAndJoinsRoom() {
        launch(rtc = true, agentError = "busy")
        // The start request also asks the backend to start the agent.
        assertEquals("""{"start_agent":true}""", requests.single { it.path == "/api/rtc/session/start" }.body.readUtf8())
        assertTrue(screen().contains("veRTC \u5df2\u8fdb\u623f\uff0c\u53ef\u4ee5\u76f4\u63a5\u8bf4\u8bdd"))
        assertTrue(screen().contains("veRTC 已进房，但 AI 智能体未启动：busy"))
        assertEquals(View.VISIBLE, activity.screen.rtcPreviewView.visibility)
        // F1 while a session is running must not request a second one.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
        Host.settle(activity)
        assertEquals(1, paths().count { it == "/api/rtc/session/start" })
        // Recreating destroys the old activity, which has to tell the backend to stop the session.
        activity.recreate()
        Host.settle(activity, 3000) { paths().contains("/api/rtc/session/stop") }
        assertTrue(paths().contains("/api/rtc/session/stop"))
    }

    @Test
    fun refusedPermissionsShowError() {
        // With grantPermissions false, Host answers every permission request with denied.
        Host.prepare(server.url("/").toString(), grantPermissions = false)
        activity = Host.launch()
        Host.settle(activity, 500)
        assertTrue(screen().contains("需要摄像头和麦克风权限才能进行视频诊断"))
        assertTrue(requests.isEmpty())
    }

    @Test
    fun uploadSendsFrameWithDefaultQuestion() {
        launch()
        assertTrue(screen().contains("veRTC 尚未可用：no rtc\n\n请在后端 .env 配置 VOLC_RTC_APP_ID 和 VOLC_RTC_APP_KEY"))
        tap("上传")
        assertEquals("请分析当前设备画面，判断可能故障和下一步检查。", askedQuestion())
        // CameraX rewrites the header of the camera's JPEG; its image data reaches the backend unchanged.
        val body = String(requests.single { it.path == "/api/video-chat" }.body.readByteArray(), Charsets.ISO_8859_1)
        // ISO-8859-1 maps each byte to one char, so the binary JPEG tail can be searched as text.
        assertTrue(body.contains(String(CameraDevice.jpeg().takeLast(2000).toByteArray(), Charsets.ISO_8859_1)))
        assertTrue(body.contains("name=\"session_id\"\r\nContent-Length: 36\r\n\r\n${activity.sessionId}"))
        assertTrue(screen().contains("后端已收到并返回\n\nseen\n\ncheck belt"))
    }

    @Test
    fun voiceQuestionIsAsked() {
        launch()
        tap("麦克风")
        // The mic stays selected while the system recognizer listens.
        assertTrue(screen().contains("button 麦克风 listening"))
        val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        recognizer.triggerOnReadyForSpeech(Bundle())
        recognizer.triggerOnRmsChanged(6f)
        // An RMS value of 6 shows as level 6.0 on the meter.
        assertTrue(screen().containsAll(listOf("请说出你的问题", "level 6.0 of 12")))
        recognizer.triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" 电机异响 ")) })
        // The spaces around the recognized phrase are trimmed before the question is sent.
        assertEquals("电机异响", askedQuestion())
    }

    @Test
    fun textQuestionIsAskedAndBlankRefused() {
        launch()
        tap("字")
        // Looked up each time, since the second tap opens a new dialog.
        val input = { Host.findInput(ShadowAlertDialog.getLatestAlertDialog().window!!.decorView)!! }
        assertEquals("请分析当前设备画面，判断可能故障和下一步检查。", input().text.toString())
        input().setText("  ")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle(activity, 300)
        // A blank question is refused on screen without a request.
        assertTrue(screen().contains("请输入问题"))
        tap("字")
        input().setText("皮带松了吗")
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("皮带松了吗", askedQuestion())
    }

    @Test
    fun rtcMicButtonMutesAndUnmutes() {
        launch(rtc = true)
        // In RTC mode the mic starts activated, which shows as on.
        assertTrue(screen().contains("button 麦克风 on"))
        tap("麦克风")
        assertTrue(screen().containsAll(listOf("button 麦克风", "veRTC 麦克风已关闭")))
        tap("麦克风")
        assertTrue(screen().containsAll(listOf("button 麦克风 on", "veRTC 麦克风已打开")))
    }

    @Test
    fun videoButtonStopsAndRestartsLocalCamera() {
        launch()
        tap("视频")
        assertTrue(screen().contains("button 视频"))
        tap("上传")
        // With the local camera stopped, upload fails with CameraController's not-started message.
        assertTrue(screen().contains("摄像头未启动，无法截取画面"))
        requests.clear()
        tap("视频")
        // Turning video back on asks for an RTC session again.
        Host.settle(activity, 5000) { paths().contains("/api/rtc/session/start") }
        assertTrue(paths().contains("/api/rtc/session/start"))
        assertTrue(screen().contains("button 视频 on"))
    }

    @Test
    fun videoButtonTogglesRtcCamera() {
        launch(rtc = true)
        tap("视频")
        assertTrue(screen().containsAll(listOf("button 视频", "veRTC 摄像头已关闭")))
    }

    @Test
    fun torchTurnsOnAndOff() {
        launch()
        // The 1000 ms lets the torch future complete and post its toast.
        tap("补光灯", 1000)
        assertEquals("补光灯已打开", ShadowToast.getTextOfLatestToast())
        tap("补光灯", 1000)
        assertEquals("补光灯已关闭", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun torchIsNotControlledInRtc() {
        launch(rtc = true)
        tap("补光灯")
        assertEquals("veRTC 模式下暂不控制补光灯", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun flipSwitchesToFrontCameraWithoutFlash() {
        launch()
        tap("翻转", 1000)
        tap("补光灯", 1000)
        // The front lens has no flash unit, so toggleTorch reports CameraController's no-flash
        // message.
        assertEquals("当前摄像头没有补光灯", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun flipSwitchesRtcCamera() {
        launch(rtc = true)
        tap("翻转")
        assertTrue(screen().contains("已切换前置摄像头"))
    }

    @Test
    fun closeTellsBackendAndFinishes() {
        launch(rtc = true)
        tap("关闭")
        Host.settle(activity, 3000) { paths().contains("/api/rtc/session/stop") }
        // The stop request echoes the app, room and task ids from the start response.
        assertEquals("""{"app_id":"app","room_id":"room1","task_id":"task"}""", requests.single { it.path == "/api/rtc/session/stop" }.body.readUtf8())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun moreNamesConfiguredService() {
        launch()
        tap("更多")
        assertEquals("AI 服务：${server.url("/")}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun hardwareKeyStartsAndPromptsToSpeak() {
        launch()
        requests.clear()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1))
        // A held-key repeat (count 1) follows the first press; the screen still prompts to speak,
        // and only one session start is sent.
        activity.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_F1, 1))
        assertTrue(screen().contains("你可以开始说话"))
        Host.settle(activity, 5000) { paths().contains("/api/rtc/session/start") }
        Host.settle(activity)
        assertEquals(1, paths().count { it == "/api/rtc/session/start" })
    }

    @Test
    fun rtcMicrophoneLevelReachesMeter() {
        Host.microphone(16384)
        launch(rtc = true)
        Host.settle(activity, 400)
        // A constant microphone sample of 16384 is expected to show as meter progress 59.
        assertTrue(screen().contains("level 5.9 of 12"))
    }
}
