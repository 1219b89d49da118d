/*
 * Runs one platform speech-recognition session for Chinese speech and reports each stage to the UI
 * through the constructor callbacks. start() works as a toggle. If a session is already listening,
 * it stops it. Otherwise it creates a fresh recognizer, starts listening and schedules two tasks
 * on the main looper. The first starts the local audio meter, so levels show before the recognizer
 * is ready. The second is a timeout that tears the session down if readiness never arrives. The
 * listener's callbacks cancel these tasks and stop the meter. After that, the recognizer's own RMS
 * values feed onVolumeChanged.
 */
package com.syrotor.doubao

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import java.util.Locale

class VoiceInputController(
    private val context: Context,
    private val onListeningStarted: () -> Unit,
    private val onReadyToSpeak: () -> Unit,
    private val onSpeechDetected: () -> Unit,
    private val onVolumeChanged: (Float) -> Unit,
    private val onRecognizing: () -> Unit,
    private val onResult: (String) -> Unit,
    private val onErrorMessage: (String) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val audioLevelMeter = AudioLevelMeter(onVolumeChanged)
    private var recognizer: SpeechRecognizer? = null
    /**
     * This flag is true from start() until end of speech, results, an error, the timeout, stop()
     * or destroy(). It gates the timeout, the meter start and the toggle in start().
     */
    private var listening = false

    /**
     * This runs only if onReadyForSpeech has not removed it. It destroys the recognizer and sets
     * it to null, so the next start() creates a new one.
     */
    private val startTimeout = Runnable {
        if (listening) {
            Log.w(TAG, "speech recognizer did not become ready")
            handler.removeCallbacks(meterStart)
            audioLevelMeter.stop()
            recognizer?.cancel()
            recognizer?.destroy()
            recognizer = null
            listening = false
            onErrorMessage("系统语音服务无响应，语音未识别成文字，后端未收到语音请求。请点顶部“字”输入问题，或点上传按钮先分析当前画面")
        }
    }

    /**
     * The meter starts only while the session is still listening, so a delayed post cannot start
     * it after the session has ended.
     */
    private val meterStart = Runnable {
        if (listening) {
            Log.d(TAG, "start local audio meter")
            audioLevelMeter.start()
        }
    }

    private val listener = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) {
            // Once the recognizer is ready, the timeout and the local meter are no longer needed.
            // From here on, onRmsChanged supplies the levels.
            handler.removeCallbacks(startTimeout)
            handler.removeCallbacks(meterStart)
            audioLevelMeter.stop()
            Log.d(TAG, "ready for speech")
            onReadyToSpeak()
        }

        override fun onBeginningOfSpeech() {
            Log.d(TAG, "beginning of speech")
            onSpeechDetected()
        }

        override fun onRmsChanged(rmsdB: Float) {
            // The recognizer's rmsdB value is passed on as it is, without the 0..12 scaling that
            // the local meter applies.
            onVolumeChanged(rmsdB)
        }

        override fun onBufferReceived(buffer: ByteArray?) = Unit

        override fun onEndOfSpeech() {
            Log.d(TAG, "end of speech")
            handler.removeCallbacks(meterStart)
            audioLevelMeter.stop()
            // startTimeout is not removed here. Clearing the flag turns it into a no-op if it
            // fires later.
            listening = false
            onRecognizing()
        }

        override fun onError(error: Int) {
            handler.removeCallbacks(startTimeout)
            handler.removeCallbacks(meterStart)
            audioLevelMeter.stop()
            Log.w(TAG, "speech error=$error")
            listening = false
            onErrorMessage("${errorMessage(error)}，语音未识别成文字，后端未收到语音请求。或点击上传按钮先分析当前画面")
        }

        override fun onResults(results: Bundle?) {
            handler.removeCallbacks(startTimeout)
            handler.removeCallbacks(meterStart)
            audioLevelMeter.stop()
            Log.d(TAG, "results received")
            listening = false
            onRecognizing()
            // Only the first hypothesis is used, because EXTRA_MAX_RESULTS is 1. It is trimmed,
            // and a missing bundle or list gives an empty string, which takes the error branch.
            val text = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim()
                .orEmpty()
            if (text.isBlank()) {
                Log.w(TAG, "empty speech result")
                onErrorMessage("没有听清，后端未收到语音请求。请再说一次，或点击上传按钮先分析当前画面")
            } else {
                Log.d(TAG, "recognized text=$text")
                onResult(text)
            }
        }

        // Partial results are only logged and never reach the callbacks.
        override fun onPartialResults(partialResults: Bundle?) {
            val text = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?.firstOrNull()
                ?.trim()
                .orEmpty()
            if (text.isNotBlank()) {
                Log.d(TAG, "partial text=$text")
            }
        }

        override fun onEvent(eventType: Int, params: Bundle?) = Unit
    }

    fun start() {
        Log.d(TAG, "start requested")
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            Log.w(TAG, "speech recognition unavailable")
            onErrorMessage("当前设备不支持系统语音识别，可点击上传按钮先分析当前画面")
            return
        }

        // A second call while listening ends the current session and does not open a new one.
        if (listening) {
            stop()
            return
        }

        // The recognizer of an earlier, ended recognition is released before it is replaced.
        recognizer?.destroy()
        recognizer = SpeechRecognizer.createSpeechRecognizer(context).apply {
            setRecognitionListener(listener)
        }

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.CHINA.toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
            putExtra(RecognizerIntent.EXTRA_PROMPT, "请说出你的问题")
        }

        // The flag is set before listening starts, so the delayed tasks and the listener callbacks
        // see an active session.
        listening = true
        onListeningStarted()
        recognizer?.startListening(intent)
        // Both delays are counted from here: the meter starts at 500 ms and the timeout fires at
        // 3500 ms, unless a listener callback or stop() removes them first.
        handler.postDelayed(meterStart, METER_START_DELAY_MS)
        handler.postDelayed(startTimeout, START_TIMEOUT_MS)
    }

    /**
     * stopListening() asks the recognizer to finish rather than cancel. The recognizer is kept, so
     * results or an error can still arrive through the listener, while onRecognizing fires
     * immediately.
     */
    fun stop() {
        Log.d(TAG, "stop requested")
        handler.removeCallbacks(startTimeout)
        handler.removeCallbacks(meterStart)
        audioLevelMeter.stop()
        recognizer?.stopListening()
        listening = false
        onRecognizing()
    }

    /**
     * Unlike stop(), this releases the recognizer and fires no callback.
     */
    fun destroy() {
        handler.removeCallbacks(startTimeout)
        handler.removeCallbacks(meterStart)
        audioLevelMeter.stop()
        recognizer?.destroy()
        recognizer = null
        listening = false
    }

    /**
     * Known platform error codes map to Chinese messages, and any other code is shown with its raw
     * number.
     */
    private fun errorMessage(error: Int): String {
        return when (error) {
            SpeechRecognizer.ERROR_AUDIO -> "录音失败"
            SpeechRecognizer.ERROR_CLIENT -> "语音识别客户端错误"
            SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "麦克风权限不足"
            SpeechRecognizer.ERROR_NETWORK -> "语音识别网络错误"
            SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "语音识别网络超时"
            SpeechRecognizer.ERROR_NO_MATCH -> "没有识别到有效语音"
            SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "语音识别服务忙，请稍后再试"
            SpeechRecognizer.ERROR_SERVER -> "语音识别服务异常"
            SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "没有检测到说话声音"
            else -> "语音识别失败：$error"
        }
    }

    companion object {
        private const val TAG = "CoalVoice"
        private const val START_TIMEOUT_MS = 3500L
        private const val METER_START_DELAY_MS = 500L
    }
}
