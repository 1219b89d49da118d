package com.syrotor.doubao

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
import org.robolectric.annotation.Config
import stubs.camera.ShadowAnsweringCaptureSession
import stubs.camera.ShadowJpegSurfaceImage
import org.robolectric.shadows.ShadowToast
import android.widget.Button
import android.widget.TextView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAnsweringCaptureSession::class, ShadowJpegSurfaceImage::class])
class MainActivityTest {
    private val server = MockWebServer()
    private var rtcStart = MockResponse().setResponseCode(503).setBody("""{"detail":"no rtc"}""")

    @Before
    fun setUp() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when (request.path) {
                "/api/rtc/session/start" -> rtcStart
                "/api/video-chat" -> MockResponse().setBody("""{"summary":"ok ${request.bodySize}","steps":["a"]}""")
                else -> MockResponse()
            }
        }
        server.start()
        Host.prepare(server.url("/").toString())
    }

    @After
    fun tearDown() {
        Host.shutdown()
        server.shutdown()
    }

    @Test
    fun uploadSendsFrame() {
        org.robolectric.shadows.ShadowLog.stream = System.out
        val activity = Host.launch()
        Host.settle(activity, 5000) { server.requestCount >= 2 }
        println(Host.describe(activity.window.decorView))
        Host.settle(activity, 500)
        activity.window.decorView.findViewsWithText(arrayListOf(), "上传", 0)
        val buttons = arrayListOf<android.view.View>()
        activity.window.decorView.findViewsWithText(buttons, "上传", android.view.View.FIND_VIEWS_WITH_TEXT)
        buttons.first().performClick()
        Host.settle(activity, 5000) { server.requestCount >= 3 }
        Host.settle(activity, 500)
        val texts = arrayListOf<android.view.View>()
        activity.window.decorView.findViewsWithText(texts, "后端", android.view.View.FIND_VIEWS_WITH_TEXT)
        println(texts.map { (it as TextView).text })
        val all = arrayListOf<android.view.View>()
        activity.window.decorView.findViewsWithText(all, "失败", android.view.View.FIND_VIEWS_WITH_TEXT)
        println(all.map { (it as TextView).text })
        println(ShadowToast.getTextOfLatestToast())
        assertEquals(3, server.requestCount)
    }
}
