/*
 * Exercises VoiceInputController, CoalRtcController and AudioLevelMeter directly under
 * Robolectric, with no activity. The controllers' callbacks append tagged strings to events, and
 * each test asserts on that list. listen registers a recognition service before starting voice
 * input. idle advances the main looper's clock so that posted callbacks and timeouts run.
 */
package com.syrotor.doubao

import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.TextureView
import com.syrotor.doubao.network.RtcSession
import com.syrotor.doubao.rtc.CoalRtcController
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap

@RunWith(RobolectricTestRunner::class)
class ControllersTest {
    private val context = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    private val voice = VoiceInputController(
        context, { events += "listening" }, { events += "ready" }, { events += "speech" }, {},
        { events += "recognizing" }, { events += "result:$it" }, { events += "error:$it" },
    )

    /**
     * The microphone source is set through a static call; clearing it keeps one test's microphone
     * out of the next test.
     */
    @After
    fun tearDown() = ShadowAudioRecord.clearSource()

    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /**
     * Without registerRecognizer, start reports that speech recognition is unsupported, as the
     * first test shows.
     */
    private fun listen(): org.robolectric.shadows.ShadowSpeechRecognizer {
        Host.registerRecognizer()
        voice.start()
        idle()
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    }

    @Test
    fun voiceUnavailableWithoutRecognitionService() {
        voice.start()
        assertEquals(listOf("error:当前设备不支持系统语音识别，可点击上传按钮先分析当前画面"), events)
    }

    @Test
    fun voiceSecondTapStops() {
        // A second start while listening stops it and reports recognizing instead of listening
        // again.
        listen()
        voice.start()
        assertEquals(listOf("listening", "recognizing"), events)
    }

    @Test
    fun voiceTimesOutWhenRecognizerNeverReady() {
        listen()
        // Nothing happens at 3400 ms and the error arrives by 3500 ms, so the no-response timeout
        // falls in between.
        idle(3400)
        assertEquals(listOf("listening"), events)
        idle(100)
        assertEquals("error:系统语音服务无响应，语音未识别成文字，后端未收到语音请求。请点顶部“字”输入问题，或点上传按钮先分析当前画面", events.last())
    }

    @Test
    fun voiceErrorCodesAndBlankResultsBecomeMessages() {
        val first = listen().apply { triggerOnError(SpeechRecognizer.ERROR_NO_MATCH) }
        assertEquals("error:没有识别到有效语音，语音未识别成文字，后端未收到语音请求。或点击上传按钮先分析当前画面", events.last())
        // Each listen makes a new recognizer. An unknown code such as 99 is echoed in the message,
        // and a blank result counts as not heard.
        listen().triggerOnError(99)
        assertEquals("error:语音识别失败：99，语音未识别成文字，后端未收到语音请求。或点击上传按钮先分析当前画面", events.last())
        listen().triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(" ")) })
        assertEquals("error:没有听清，后端未收到语音请求。请再说一次，或点击上传按钮先分析当前画面", events.last())
        assertTrue(first.isDestroyed)
    }

    private fun rtc() = CoalRtcController(context, TextureView(context), { events += "status:$it" }, { events += "error:$it" }, { events += "level:$it" })

    private fun session(token: String) = RtcSession("app", "room", "user", token, "", "", false, "", "")

    @Test
    fun rtcTogglesNeedASession() {
        val controller = rtc()
        // Before start there is no session, so both toggles refuse and no callback fires.
        assertFalse(controller.toggleMic())
        assertFalse(controller.toggleCamera())
        assertEquals(emptyList<String>(), events)
    }

    @Test
    fun rtcRoomStateZeroIsJoinedOtherStatesAreErrors() {
        rtc().start(session("t"))
        idle()
        assertEquals("status:veRTC \u5df2\u8fdb\u623f\uff0c\u53ef\u4ee5\u76f4\u63a5\u8bf4\u8bdd", events.last())
        // An empty token makes the room state -1, which comes through the error callback; with a
        // token, state 0 gives the joined status.
        rtc().start(session(""))
        idle()
        assertEquals("error:veRTC \u8fdb\u623f\u5f02\u5e38\uff1a-1", events.last())
    }

    @Test
    fun audioLevelMeterReportsShiftedDecibelsAndRestartsWithOneRecorder() {
        val readers = ConcurrentHashMap.newKeySet<Thread>()
        // Each read records its thread and sleeps about 5 ms, so reads keep coming for the whole
        // run.
        Host.microphone(100) { readers += Thread.currentThread(); repeat(5) { runCatching { Thread.sleep(1) } } }
        val levels = mutableListOf<Float>()
        val meter = AudioLevelMeter { levels += it }
        meter.start()
        while (levels.isEmpty()) idle(10)
        meter.stop()
        // The expected 9.69 equals 20·log10(100/32768) + 60, the decibels of a constant sample of
        // 100 shifted up by 60.
        assertEquals(9.69f, levels.first(), 0.01f)
        meter.start()
        Thread.sleep(100)
        // Threads left over from before the restart are dropped after 100 ms, so the set then
        // counts only the readers still running.
        readers.clear()
        Thread.sleep(100)
        meter.stop()
        assertEquals(1, readers.size)
    }
}
