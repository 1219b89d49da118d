/*
 * Runs one camera-and-microphone call in a veRTC room for an RtcSession and reports progress
 * through the constructor callbacks. start tears down any previous call, creates the engine wired
 * to videoHandler, sets encoding and the local preview, starts capture and joins the room, whose
 * events go to roomHandler. The toggles and switchCamera act on the live engine and room, and stop
 * releases both. The nullable engine and room fields are state shared by every method; once they
 * are null the toggles return false and change nothing.
 */
package com.syrotor.doubao.rtc

import android.content.Context
import android.util.Log
import android.view.TextureView
import com.syrotor.doubao.network.RtcSession
import com.ss.bytertc.engine.RTCRoom
import com.ss.bytertc.engine.RTCRoomConfig
import com.ss.bytertc.engine.RTCVideo
import com.ss.bytertc.engine.UserInfo
import com.ss.bytertc.engine.VideoCanvas
import com.ss.bytertc.engine.VideoEncoderConfig
import com.ss.bytertc.engine.data.AudioPropertiesConfig
import com.ss.bytertc.engine.data.CameraId
import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.data.StreamIndex
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler
import com.ss.bytertc.engine.handler.IRTCVideoEventHandler
import com.ss.bytertc.engine.type.ChannelProfile
import com.ss.bytertc.engine.type.LocalStreamStats
import com.ss.bytertc.engine.type.MediaStreamType
import com.ss.bytertc.engine.type.RTCRoomStats

/**
 * onStatus and onError receive display text, and onVoiceLevel receives a level from 0 to 12
 * derived from microphone volume.
 */
class CoalRtcController(
    private val context: Context,
    private val localPreview: TextureView,
    private val onStatus: (String) -> Unit,
    private val onError: (String) -> Unit,
    private val onVoiceLevel: (Float) -> Unit,
) {
    /**
     * Both handles are non-null only between start and stop; isRunning also requires
     * currentSession.
     */
    private var rtcVideo: RTCVideo? = null
    private var rtcRoom: RTCRoom? = null
    private var currentSession: RtcSession? = null
    /**
     * Only updated by the private switchCamera, so the public switchCamera flips relative to the
     * last requested side.
     */
    private var frontCamera = false
    private var micEnabled = true
    private var cameraEnabled = true

    val isRunning: Boolean
        get() = rtcVideo != null && currentSession != null

    val isMicEnabled: Boolean
        get() = micEnabled

    val isCameraEnabled: Boolean
        get() = cameraEnabled

    fun start(session: RtcSession) {
        // Releases any earlier engine and room first, so calling start twice replaces the call
        // rather than creating a second engine.
        stop()
        currentSession = session
        onStatus("正在初始化 veRTC...")

        // videoHandler is a property initialised at construction, so it is already set here;
        // engine warnings, errors and volume reports arrive through it.
        val engine = RTCVideo.createRTCVideo(context.applicationContext, session.appId, videoHandler, null, null)
        rtcVideo = engine
        engine.setBusinessId("coal_video_doubao")
        // Turns on periodic local audio reports, which feed onLocalAudioPropertiesReport and so
        // the voice level.
        engine.enableAudioPropertiesReport(AudioPropertiesConfig(300))
        engine.setVideoEncoderConfig(
            VideoEncoderConfig().apply {
                width = 720
                height = 1280
                frameRate = 15
                maxBitrate = 1600
            }
        )
        setLocalPreview()
        // Every start begins on the back camera and resets frontCamera to false, whatever side was
        // used in an earlier call.
        switchCamera(front = false)

        val room = engine.createRTCRoom(session.roomId)
        rtcRoom = room
        room.setRTCRoomEventHandler(roomHandler)

        // Reset to true because stop, called above, left both flags false.
        micEnabled = true
        cameraEnabled = true
        engine.startAudioCapture()
        engine.startVideoCapture()

        room.joinRoom(
            session.token,
            UserInfo(session.userId, null),
            RTCRoomConfig(
                ChannelProfile.CHANNEL_PROFILE_COMMUNICATION,
                true,
                true,
                true,
            ),
        )

        // Reports success as soon as joinRoom is issued; the actual join result arrives later
        // through onRoomStateChanged.
        onStatus(if (session.agentStarted) "veRTC 已连接，AI 智能体已启动" else session.message.ifBlank { "veRTC 已连接" })
    }

    /**
     * Capture and publishing change together, so muting both stops the microphone and removes the
     * audio stream from the room.
     */
    fun toggleMic(): Boolean {
        val engine = rtcVideo ?: return false
        micEnabled = !micEnabled
        if (micEnabled) {
            engine.startAudioCapture()
            rtcRoom?.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO)
        } else {
            engine.stopAudioCapture()
            rtcRoom?.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_AUDIO)
        }
        onStatus(if (micEnabled) "veRTC 麦克风已打开" else "veRTC 麦克风已关闭")
        return micEnabled
    }

    /**
     * With no engine, returns false and leaves cameraEnabled unchanged.
     */
    fun toggleCamera(): Boolean {
        val engine = rtcVideo ?: return false
        cameraEnabled = !cameraEnabled
        if (cameraEnabled) {
            // Rebinds the preview before capture restarts so the TextureView shows frames again.
            setLocalPreview()
            engine.startVideoCapture()
            rtcRoom?.publishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO)
        } else {
            engine.stopVideoCapture()
            rtcRoom?.unpublishStream(MediaStreamType.RTC_MEDIA_STREAM_TYPE_VIDEO)
        }
        onStatus(if (cameraEnabled) "veRTC 摄像头已打开" else "veRTC 摄像头已关闭")
        return cameraEnabled
    }

    fun switchCamera() {
        switchCamera(front = !frontCamera)
    }

    /**
     * Failures from leaving or destroying are swallowed, so the fields are always cleared and a
     * later start can proceed.
     */
    fun stop() {
        runCatching {
            rtcRoom?.leaveRoom()
            rtcRoom?.destroy()
        }
        rtcRoom = null
        if (rtcVideo != null) {
            runCatching { RTCVideo.destroyRTCVideo() }
        }
        rtcVideo = null
        currentSession = null
        // After stop, isMicEnabled and isCameraEnabled both read false until the next start.
        micEnabled = false
        cameraEnabled = false
    }

    private fun setLocalPreview() {
        val canvas = VideoCanvas(localPreview, 1)
        rtcVideo?.setLocalVideoCanvas(StreamIndex.STREAM_INDEX_MAIN, canvas)
    }

    /**
     * The flag and status update even with no engine, in which case no camera actually changes.
     */
    private fun switchCamera(front: Boolean) {
        rtcVideo?.switchCamera(if (front) CameraId.CAMERA_ID_FRONT else CameraId.CAMERA_ID_BACK)
        frontCamera = front
        onStatus(if (front) "已切换前置摄像头" else "已切换后置摄像头")
    }

    private val videoHandler = object : IRTCVideoEventHandler() {
        override fun onWarning(warn: Int) {
            Log.w(TAG, "rtc warning=$warn")
        }

        override fun onError(err: Int) {
            Log.e(TAG, "rtc error=$err")
            this@CoalRtcController.onError("veRTC \u5f15\u64ce\u9519\u8bef\uff1a$err")
        }

        // Only the main stream entry is used; a null or empty array, or one without it, sends no
        // level.
        override fun onLocalAudioPropertiesReport(audioPropertiesInfos: Array<LocalAudioPropertiesInfo>?) {
            val mainAudio = audioPropertiesInfos?.firstOrNull { it.streamIndex == StreamIndex.STREAM_INDEX_MAIN }
            if (mainAudio != null) {
                // Any failure reading the volume yields 0, so the callback still fires with a
                // silent level.
                val rawVolume = runCatching { mainAudio.audioPropertiesInfo.linearVolume.toFloat() }.getOrDefault(0f)
                // Scale the 0..255 linear volume to a 0..12 level
                val normalized = (rawVolume / 255f) * 12f
                // For example, a raw volume of 51 gives 51 / 255 × 12 = 2.4, and 255 gives the
                // maximum 12; the clamp keeps out-of-range values within 0 to 12.
                onVoiceLevel(normalized.coerceIn(0f, 12f))
            }
        }
    }

    private val roomHandler = object : IRTCRoomEventHandler() {
        override fun onRoomStateChanged(roomId: String?, uid: String?, state: Int, extraInfo: String?) {
            Log.d(TAG, "room state room=$roomId uid=$uid state=$state extra=$extraInfo")
            // State 0 is treated as a successful join; every other state is passed to onError with
            // its number.
            if (state == 0) {
                this@CoalRtcController.onStatus("veRTC \u5df2\u8fdb\u623f\uff0c\u53ef\u4ee5\u76f4\u63a5\u8bf4\u8bdd")
            } else {
                this@CoalRtcController.onError("veRTC \u8fdb\u623f\u5f02\u5e38\uff1a$state")
            }
        }

        override fun onStreamPublishSuccess(uid: String?, isScreen: Boolean) {
            Log.d(TAG, "stream publish success uid=$uid screen=$isScreen")
        }

        override fun onLocalStreamStats(stats: LocalStreamStats?) {
            Log.d(TAG, "local stream stats=$stats")
        }

        override fun onLeaveRoom(stats: RTCRoomStats?) {
            Log.d(TAG, "leave room stats=$stats")
        }
    }

    /**
     * TAG labels all log lines from both event handlers.
     */
    companion object {
        private const val TAG = "CoalRtc"
    }
}
