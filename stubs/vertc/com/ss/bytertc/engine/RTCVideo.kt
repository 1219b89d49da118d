// Stand-in for the veRTC Android SDK (com.ss.bytertc.engine), which no registry here serves.
// It keeps the engine's state and reports the microphone level on the main thread; no media, no network.
package com.ss.bytertc.engine

import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import com.ss.bytertc.engine.data.AudioPropertiesConfig
import com.ss.bytertc.engine.data.AudioPropertiesInfo
import com.ss.bytertc.engine.data.CameraId
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.data.StreamIndex
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler
import kotlin.math.abs

class RTCVideo private constructor(private val handler: IRTCVideoEventHandler) {
    private val main = Handler(Looper.getMainLooper())
    private var reportIntervalMs = 0L
    private var recorder: AudioRecord? = null
    var businessId = ""
        private set
    var encoderConfig: VideoEncoderConfig? = null
        private set
    var localCanvas: VideoCanvas? = null
        private set
    var camera = CameraId.CAMERA_ID_FRONT
        private set
    var isVideoCapturing = false
        private set

    val isAudioCapturing: Boolean
        get() = recorder != null

    // Every interval while audio capture runs: the peak of what the microphone gave, as 0..255.
    private val report = object : Runnable {
        override fun run() {
            val record = recorder ?: return
            val buffer = ShortArray(SAMPLE_RATE / 10)
            val read = record.read(buffer, 0, buffer.size, AudioRecord.READ_NON_BLOCKING)
            val peak = (0 until read.coerceAtLeast(0)).maxOfOrNull { abs(buffer[it].toInt()) } ?: 0
            val info = LocalAudioPropertiesInfo(StreamIndex.STREAM_INDEX_MAIN, AudioPropertiesInfo(peak * 255 / 32768))
            handler.onLocalAudioPropertiesReport(arrayOf(info))
            main.postDelayed(this, reportIntervalMs)
        }
    }

    fun setBusinessId(id: String): Int {
        businessId = id
        return 0
    }

    fun enableAudioPropertiesReport(config: AudioPropertiesConfig) {
        reportIntervalMs = config.interval.toLong()
        restartReport()
    }

    fun setVideoEncoderConfig(config: VideoEncoderConfig): Int {
        encoderConfig = config
        return 0
    }

    fun setLocalVideoCanvas(index: StreamIndex, canvas: VideoCanvas): Int {
        localCanvas = canvas
        return 0
    }

    fun switchCamera(cameraId: CameraId): Int {
        camera = cameraId
        return 0
    }

    fun createRTCRoom(roomId: String): RTCRoom = RTCRoom(roomId)

    fun startAudioCapture() {
        if (recorder != null) return
        val format = AudioFormat.ENCODING_PCM_16BIT
        val size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, format).coerceAtLeast(SAMPLE_RATE / 5)
        recorder = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, format, size)
            .also { it.startRecording() }
        restartReport()
    }

    fun stopAudioCapture() {
        main.removeCallbacks(report)
        recorder?.run {
            stop()
            release()
        }
        recorder = null
    }

    /**
     * Only a flag is set here; unlike the SDK, no camera is opened and no frames reach the local
     * canvas.
     */
    fun startVideoCapture() {
        isVideoCapturing = true
    }

    fun stopVideoCapture() {
        isVideoCapturing = false
    }

    private fun restartReport() {
        main.removeCallbacks(report)
        if (recorder != null && reportIntervalMs > 0) main.postDelayed(report, reportIntervalMs)
    }

    companion object {
        private const val SAMPLE_RATE = 16000
        private var engine: RTCVideo? = null

        /**
         * Only the handler is kept: the context, app ID, EGL context and parameters are ignored,
         * unlike the SDK, which uses the app ID.
         */
        fun createRTCVideo(context: Context, appId: String, handler: IRTCVideoEventHandler, eglContext: Any?, parameters: Any?): RTCVideo =
            RTCVideo(handler).also { engine = it }

        fun destroyRTCVideo() {
            engine?.run {
                stopAudioCapture()
                stopVideoCapture()
            }
            engine = null
        }
    }
}
