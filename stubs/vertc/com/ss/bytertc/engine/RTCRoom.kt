// Stand-in for the veRTC Android SDK (com.ss.bytertc.engine), which no registry here serves.
// A room answers joining, publishing and leaving through its handler on the main thread; no network.
package com.ss.bytertc.engine

import android.os.Handler
import android.os.Looper
import android.view.View
import com.ss.bytertc.engine.handler.IRTCRoomEventHandler
import com.ss.bytertc.engine.type.ChannelProfile
import com.ss.bytertc.engine.type.MediaStreamType
import com.ss.bytertc.engine.type.RTCRoomStats

class RTCRoom internal constructor(val roomId: String) {
    private val main = Handler(Looper.getMainLooper())
    private var handler: IRTCRoomEventHandler? = null
    private var userId: String? = null
    val published = mutableSetOf<MediaStreamType>()

    fun setRTCRoomEventHandler(handler: IRTCRoomEventHandler): Int {
        this.handler = handler
        return 0
    }

    // A blank token cannot enter: the room then reports a non-zero state.
    fun joinRoom(token: String, userInfo: UserInfo, config: RTCRoomConfig): Int {
        userId = userInfo.uid
        val state = if (token.isBlank()) -1 else 0
        notify { onRoomStateChanged(roomId, userInfo.uid, state, "") }
        return 0
    }

    fun publishStream(type: MediaStreamType): Int {
        published += type
        notify { onStreamPublishSuccess(userId, false) }
        return 0
    }

    fun unpublishStream(type: MediaStreamType): Int {
        published -= type
        return 0
    }

    fun leaveRoom(): Int {
        published.clear()
        notify { onLeaveRoom(RTCRoomStats()) }
        return 0
    }

    fun destroy() {
        handler = null
    }

    private fun notify(event: IRTCRoomEventHandler.() -> Unit) {
        val target = handler ?: return
        main.post { target.event() }
    }
}

class RTCRoomConfig(
    val profile: ChannelProfile,
    val isAutoPublish: Boolean,
    val isAutoSubscribeAudio: Boolean,
    val isAutoSubscribeVideo: Boolean,
)

class UserInfo(val uid: String, val extraInfo: String?)

class VideoCanvas(val renderView: View, val renderMode: Int)

class VideoEncoderConfig {
    var width = 0
    var height = 0
    var frameRate = 0
    var maxBitrate = 0
}
