package com.syrotor.doubao

import android.Manifest
import android.content.ComponentName
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.os.Looper
import android.speech.RecognitionService
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.camera2.Camera2Config
import androidx.camera.lifecycle.ProcessCameraProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.camera.CameraDevice
import java.time.Duration

/**
 * The Android host's part under Robolectric, shared by the tests and AppLauncher: the permission
 * answer, CameraX's default configuration, the camera device, the display's preview surface and a
 * registered speech recognition service. Nothing of the app's own.
 */
object Host {
    private val shownSurfaces = mutableSetOf<TextureView>()
    private val answeredRequests = mutableSetOf<Any>()
    private var refusePermissions = false

    fun prepare(backendUrl: String, grantPermissions: Boolean = true) {
        val app = RuntimeEnvironment.getApplication()
        System.setProperty("syrotor.backend.url", backendUrl)
        refusePermissions = !grantPermissions
        if (grantPermissions) shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        ProcessCameraProvider.configureInstance(Camera2Config.defaultConfig())
        CameraDevice.install(app)
        registerRecognizer()
    }

    fun registerRecognizer() {
        val speech = ComponentName("com.android.speech", "com.android.speech.RecognitionService")
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.addServiceIfNotPresent(speech)
        packageManager.addIntentFilterForService(speech, IntentFilter(RecognitionService.SERVICE_INTERFACE))
    }

    /** The phone's microphone hears a constant [sample] until ShadowAudioRecord.clearSource(); [onRead] runs on each read. */
    fun microphone(sample: Short, onRead: () -> Unit = {}) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int, isBlocking: Boolean): Int {
            onRead()
            audioData.fill(sample, offsetInShorts, offsetInShorts + sizeInShorts)
            return sizeInShorts
        }
    })

    fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Lets main-thread, camera and network work run for [millis] of looper time, and at least as much real time. */
    fun settle(activity: MainActivity, millis: Long = 1500, until: () -> Boolean = { false }) {
        repeat((millis / STEP_MS).toInt()) {
            if (until()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS))
            showSurfaces(activity.window.decorView)
            refuseRequests(activity)
            Thread.sleep(STEP_MS)
        }
    }

    /** The user's tap on the screen's button that bears [word]. */
    fun tap(activity: MainActivity, word: String) {
        val found = ArrayList<View>()
        activity.screen.findViewsWithText(found, word, View.FIND_VIEWS_WITH_TEXT)
        found.firstOrNull { it is Button && it.text == word }?.performClick() ?: error("no button $word")
    }

    fun findInput(view: View?): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findInput(view.getChildAt(it)) }
        else -> null
    }

    /** What the screen shows, one line per visible text, level meter and button. */
    fun describe(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is Button -> listOf("button ${view.text}" + (if (view.isSelected) " listening" else "") + (if (view.isActivated) " on" else ""))
        view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
        view is ProgressBar -> listOf("level ${view.progress / 10f} of 12")
        view is ViewGroup -> (0 until view.childCount).flatMap { describe(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The user's answer in the system dialog when permissions are to be refused. */
    private fun refuseRequests(activity: MainActivity) {
        val request = shadowOf(activity).lastRequestedPermission ?: return
        if (refusePermissions && answeredRequests.add(request)) {
            val denied = IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied)
        }
    }

    fun shutdown() {
        shownSurfaces.clear()
        answeredRequests.clear()
        ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get().shutdownAsync().get()
    }

    // The display's part: a preview TextureView gets its surface once it is laid out on screen.
    private fun showSurfaces(view: View) {
        if (view is TextureView && view.surfaceTextureListener != null && shownSurfaces.add(view)) {
            view.surfaceTextureListener!!.onSurfaceTextureAvailable(SurfaceTexture(0), 1280, 720)
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { showSurfaces(view.getChildAt(it)) }
    }

    private const val STEP_MS = 20L
}
