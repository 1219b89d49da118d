/*
 * Runs a full-screen screen that pairs a live camera with an AI backend. On start it asks for
 * camera and microphone access, opens a local camera preview, then asks the backend for a
 * real-time session and hands capture to the RTC controller, stopping the local camera. Questions
 * come from voice recognition, a text dialog or the upload button. Each one captures a still frame
 * and posts it with the question and a per-instance session id, then shows the reply or error. The
 * rtcController.isRunning flag decides whether the mic, video, torch and flip buttons act on the
 * RTC stream or on the local camera, and lastQuestion carries the latest question between inputs.
 */
package com.syrotor.doubao

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.syrotor.doubao.camera.CameraController
import com.syrotor.doubao.network.RtcSession
import com.syrotor.doubao.network.RtcSessionApi
import com.syrotor.doubao.network.VideoChatApi
import com.syrotor.doubao.rtc.CoalRtcController
import com.syrotor.doubao.ui.VideoChatScreen
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import java.io.File
import java.util.UUID

class MainActivity : ComponentActivity() {
    internal lateinit var screen: VideoChatScreen

    private lateinit var cameraController: CameraController
    /**
     * The backend base URL can be overridden with a JVM system property; otherwise the companion
     * default is used. Both API clients share it, and the More button shows it.
     */
    private val backendUrl = System.getProperty("syrotor.backend.url") ?: DEFAULT_BACKEND_URL
    internal val api = VideoChatApi(backendUrl)
    private val rtcApi = RtcSessionApi(backendUrl)
    /**
     * Generated once per activity instance, so a recreated activity gets a new id; every frame
     * upload from this instance sends the same id.
     */
    internal val sessionId = UUID.randomUUID().toString()

    private lateinit var rtcController: CoalRtcController
    /**
     * Set only after the backend grants a session and cleared by stopRtcSession; it is the value
     * the backend stop call receives.
     */
    private var rtcSession: RtcSession? = null

    /**
     * The latest question from any input. Upload reuses it and the text dialog prefills it, and
     * both fall back to DEFAULT_IMAGE_QUESTION while it is null.
     */
    private var lastQuestion: String? = null
    /**
     * In RTC mode this mirrors the value returned by toggleCamera; otherwise it records whether
     * the local camera was last started or stopped.
     */
    private var cameraEnabled = true

    /**
     * Registered as a property initializer because AndroidX requires registerForActivityResult
     * before the activity is STARTED. Video mode starts only when both camera and microphone are
     * granted; a key missing from the result map counts as denied because of the == true checks.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { result ->
        val granted = result[Manifest.permission.CAMERA] == true &&
            result[Manifest.permission.RECORD_AUDIO] == true
        if (granted) {
            startVideoMode()
        } else {
            screen.showError("需要摄像头和麦克风权限才能进行视频诊断")
        }
    }

    /**
     * Its onResult callback feeds submitQuestion, so spoken questions take the same
     * capture-and-send path as typed ones.
     */
    private lateinit var voiceInputController: VoiceInputController

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The screen must exist before the controllers, which take its preview views, and before
        // any permission result arrives, because the launcher callback uses it.
        screen = VideoChatScreen(this)
        setContentView(screen)
        enterFullscreen()

        cameraController = CameraController(
            context = this,
            lifecycleOwner = this,
            previewView = screen.previewView,
        )

        // Each RTC callback goes through runOnUiThread, so the screen's view updates run on the
        // main thread whatever thread the controller reports from.
        rtcController = CoalRtcController(
            context = this,
            localPreview = screen.rtcPreviewView,
            onStatus = { text -> runOnUiThread { screen.setStatus(text) } },
            onError = { text -> runOnUiThread { screen.showError(text) } },
            onVoiceLevel = { level -> runOnUiThread { screen.setVoiceLevel(level) } },
        )

        voiceInputController = VoiceInputController(
            context = this,
            onListeningStarted = {
                Log.d(TAG, "voice listening started")
                screen.setListening(true)
            },
            onReadyToSpeak = {
                Log.d(TAG, "voice ready to speak")
                screen.setReadyToSpeak()
            },
            onSpeechDetected = {
                Log.d(TAG, "voice speech detected")
                screen.setSpeechDetected()
            },
            onVolumeChanged = { level ->
                screen.setVoiceLevel(level)
            },
            onRecognizing = {
                Log.d(TAG, "voice recognizing")
                screen.setRecognizing()
            },
            onResult = { question ->
                submitQuestion(question)
            },
            onErrorMessage = { message ->
                Log.w(TAG, "voice error: $message")
                screen.showError(message)
            },
        )

        // Every button has its listener before video mode or a permission request begins.
        bindActions()
        ensurePermissionsAndStart()
    }

    override fun onDestroy() {
        // Voice input is released first, then RTC and its backend session, then the camera, all
        // before super.onDestroy.
        voiceInputController.destroy()
        stopRtcSession()
        cameraController.stop()
        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only ACTION_DOWN is consumed. Video mode starts on the first press only, and not while
        // an RTC session runs, so a held key or a later press opens no second session.
        if (event.action == KeyEvent.ACTION_DOWN && isPdaShortcutKey(event.keyCode)) {
            if (event.repeatCount == 0 && !rtcController.isRunning) ensurePermissionsAndStart()
            // The hint is set on every down press, including repeats and presses while a session
            // is already running.
            screen.setStatus("你可以开始说话")
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    private fun bindActions() {
        screen.setOnMicClick {
            Log.d(TAG, "mic clicked")
            // Without permissions the tap only requests them again; after a grant, the launcher
            // starts video mode rather than listening.
            if (!hasRequiredPermissions()) {
                Log.d(TAG, "mic clicked without permissions")
                ensurePermissionsAndStart()
                return@setOnMicClick
            }
            // In RTC mode the mic toggles the live stream and the screen shows the returned state;
            // otherwise the tap starts a voice recognition round.
            if (rtcController.isRunning) {
                val enabled = rtcController.toggleMic()
                screen.setRtcMicEnabled(enabled)
            } else {
                voiceInputController.start()
            }
        }
        screen.setOnUploadClick {
            // On first use the default image question is taken and stored, so later uploads repeat
            // the same question until another input replaces it.
            val question = lastQuestion ?: DEFAULT_IMAGE_QUESTION
            Log.d(TAG, "upload clicked question=$question")
            lastQuestion = question
            captureAndAsk(question)
        }
        screen.setOnVideoClick {
            // With RTC running, the controller owns the camera and its returned state is stored.
            // Otherwise the local camera is stopped, or restarted through startVideoMode, which
            // also starts a new RTC session attempt.
            if (rtcController.isRunning) {
                cameraEnabled = rtcController.toggleCamera()
                screen.setVideoEnabled(cameraEnabled)
            } else {
                if (cameraEnabled) {
                    cameraController.stop()
                    cameraEnabled = false
                    screen.setVideoEnabled(false)
                } else {
                    startVideoMode()
                }
            }
        }
        screen.setOnCloseClick {
            // The session is stopped before finishAndRemoveTask. onDestroy then calls
            // stopRtcSession again, finds rtcSession null and skips the second backend call.
            stopRtcSession()
            finishAndRemoveTask()
        }
        screen.setOnTorchClick {
            if (rtcController.isRunning) {
                Toast.makeText(this, "veRTC 模式下暂不控制补光灯", Toast.LENGTH_SHORT).show()
            } else {
                cameraController.toggleTorch(
                    onSuccess = { enabled ->
                        Toast.makeText(
                            this,
                            if (enabled) "补光灯已打开" else "补光灯已关闭",
                            Toast.LENGTH_SHORT,
                        ).show()
                    },
                    onError = { message ->
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                    },
                )
            }
        }
        screen.setOnFlipClick {
            // Flip goes to whichever component holds the camera; only the local path reports
            // failures, as a toast.
            if (rtcController.isRunning) {
                rtcController.switchCamera()
            } else {
                cameraController.switchCamera { message ->
                    Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
                }
            }
        }
        screen.setOnTextClick {
            Log.d(TAG, "text question clicked")
            showTextQuestionDialog()
        }
        screen.setOnMoreClick {
            Toast.makeText(this, "AI 服务：$backendUrl", Toast.LENGTH_LONG).show()
        }
    }

    private fun showTextQuestionDialog() {
        // The field is prefilled with the last or default question and fully selected, so typing
        // replaces it and pressing send right away resends it.
        val input = EditText(this).apply {
            hint = "输入你要问的问题"
            setText(lastQuestion ?: DEFAULT_IMAGE_QUESTION)
            selectAll()
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            minLines = 2
            maxLines = 4
            setPadding(32, 20, 32, 20)
        }

        AlertDialog.Builder(this)
            .setTitle("文字提问")
            .setView(input)
            .setNegativeButton("取消", null)
            .setPositiveButton("发送") { _, _ ->
                val question = input.text?.toString()?.trim().orEmpty()
                if (question.isBlank()) {
                    screen.showError("请输入问题")
                } else {
                    lastQuestion = question
                    captureAndAsk(question)
                }
            }
            .show()
    }

    /**
     * Called from onCreate, the shortcut keys and the mic button; with both permissions granted it
     * goes straight to startVideoMode.
     */
    private fun ensurePermissionsAndStart() {
        if (hasRequiredPermissions()) {
            startVideoMode()
        } else {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            )
        }
    }

    /**
     * The local preview starts first. Only after it reports ready does a coroutine in
     * lifecycleScope call api.health() and request an RTC session, so destroying the activity
     * cancels a pending request.
     */
    private fun startVideoMode() {
        cameraEnabled = true
        screen.setVideoEnabled(true)
        screen.setStatus("正在连接火山 veRTC...")
        cameraController.start(
            onReady = {
                lifecycleScope.launch {
                    api.health()
                    startRtcSession()
                }
            },
            onError = { message -> screen.showError(message) },
        )
    }

    /**
     * On success the local camera is stopped before the RTC controller starts, and the RTC preview
     * replaces the local one. If the agent failed, the session still joins and the agent error is
     * only shown. On failure the RTC preview is hidden and the local preview stays.
     */
    internal suspend fun startRtcSession() {
        rtcApi.startSession()
            .onSuccess { session ->
                Log.d(
                    TAG,
                    "rtc session started room=${session.roomId} user=${session.userId} agent=${session.agentStarted}",
                )
                rtcSession = session
                cameraController.stop()
                screen.setRtcPreviewEnabled(true)
                rtcController.start(session)
                screen.setVideoEnabled(true)
                screen.setRtcMicEnabled(true)
                if (session.agentError.isNotBlank()) {
                    screen.showError("veRTC 已进房，但 AI 智能体未启动：${session.agentError}")
                }
            }
            .onFailure { error ->
                Log.e(TAG, "rtc session failed", error)
                screen.setRtcPreviewEnabled(false)
                screen.showError(
                    "veRTC 尚未可用：${error.message ?: "未知错误"}\n\n请在后端 .env 配置 VOLC_RTC_APP_ID 和 VOLC_RTC_APP_KEY",
                )
            }
    }

    private fun stopRtcSession() {
        // Captured before the field is cleared, so the backend stop receives the session that was
        // running.
        val session = rtcSession
        rtcController.stop()
        rtcSession = null
        screen.setRtcPreviewEnabled(false)
        // The backend stop only runs when a session had actually started, and it is launched after
        // the local state is reset, so the UI does not wait on the network. It is not cancelled
        // with the activity, so a close or destroy still reaches the backend.
        if (session != null) {
            lifecycleScope.launch(NonCancellable) {
                rtcApi.stopSession(session)
            }
        }
    }

    /**
     * Entry point for recognized speech; storing the question lets upload and the text dialog
     * reuse it.
     */
    private fun submitQuestion(question: String) {
        Log.d(TAG, "submit question=$question")
        lastQuestion = question
        captureAndAsk(question)
    }

    private fun captureAndAsk(question: String) {
        Log.d(TAG, "capture and ask start")
        // The previous answer is cleared first, so it is not shown next to the new request's
        // status.
        screen.clearAnswer()
        screen.setStatus("正在截取画面...")
        // The frame is written under the app cache in a frames folder and sent with the question
        // and this instance's sessionId. The send runs in lifecycleScope, so leaving the activity
        // cancels a pending request.
        cameraController.captureFrame(
            outputDir = File(cacheDir, "frames"),
            onSuccess = { frame ->
                Log.d(TAG, "frame captured path=${frame.absolutePath} size=${frame.length()}")
                lifecycleScope.launch {
                    screen.setStatus("正在发送到后端...")
                    api.sendVideoChat(
                        sessionId = sessionId,
                        question = question,
                        frame = frame,
                    ).onSuccess { response ->
                        Log.d(TAG, "backend response ok request=${response.requestId}")
                        screen.showAnswer("后端已收到并返回\n\n${response.displayText()}")
                    }.onFailure { error ->
                        Log.e(TAG, "backend request failed", error)
                        // Falls back to a generic retry message when the error carries no message.
                        screen.showError(error.message ?: "分析失败，请重试")
                    }
                }
            },
            onError = { message ->
                Log.e(TAG, "capture failed: $message")
                screen.showError(message)
            },
        )
    }

    private fun hasRequiredPermissions(): Boolean {
        // A missing camera or microphone permission counts as not granted, the same check the
        // launcher callback applies.
        return ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    private fun enterFullscreen() {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        // API 30 and above use WindowInsetsController to hide only the navigation bar, and a swipe
        // shows it briefly. Older versions use the deprecated flags for sticky immersive mode with
        // a stable fullscreen layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.apply {
                hide(WindowInsets.Type.navigationBars())
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )
        }
    }

    // Hardware keys on handheld devices that trigger voice/video mode.
    private fun isPdaShortcutKey(keyCode: Int): Boolean {
        return keyCode == KeyEvent.KEYCODE_CAMERA ||
            keyCode == KeyEvent.KEYCODE_F1 ||
            keyCode == KeyEvent.KEYCODE_F2 ||
            keyCode == KeyEvent.KEYCODE_F3 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_L1 ||
            keyCode == KeyEvent.KEYCODE_BUTTON_R1
    }

    /**
     * TAG labels every log line here. DEFAULT_IMAGE_QUESTION is the fallback prompt for upload and
     * the text dialog until a question has been asked.
     */
    companion object {
        private const val TAG = "SyroTor"
        private const val DEFAULT_BACKEND_URL = "http://192.168.3.210:8000"
        private const val DEFAULT_IMAGE_QUESTION = "请分析当前设备画面，判断可能故障和下一步检查。"
    }
}
