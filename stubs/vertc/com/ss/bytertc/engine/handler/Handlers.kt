// Stand-in for the veRTC Android SDK's event handlers (com.ss.bytertc.engine.handler), which no registry here serves.
package com.ss.bytertc.engine.handler

import com.ss.bytertc.engine.data.LocalAudioPropertiesInfo
import com.ss.bytertc.engine.type.LocalStreamStats
import com.ss.bytertc.engine.type.RTCRoomStats

open class IRTCVideoEventHandler {
    open fun onWarning(warn: Int) {}
    open fun onError(err: Int) {}
    open fun onLocalAudioPropertiesReport(audioPropertiesInfos: Array<LocalAudioPropertiesInfo>?) {}
}

open class IRTCRoomEventHandler {
    open fun onRoomStateChanged(roomId: String?, uid: String?, state: Int, extraInfo: String?) {}
    open fun onStreamPublishSuccess(uid: String?, isScreen: Boolean) {}
    open fun onLocalStreamStats(stats: LocalStreamStats?) {}
    open fun onLeaveRoom(stats: RTCRoomStats?) {}
}
