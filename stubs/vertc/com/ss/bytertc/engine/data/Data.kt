// Stand-in for the veRTC Android SDK's data types (com.ss.bytertc.engine.data), which no registry here serves.
package com.ss.bytertc.engine.data

class AudioPropertiesConfig(val interval: Int)

enum class CameraId { CAMERA_ID_FRONT, CAMERA_ID_BACK }

enum class StreamIndex { STREAM_INDEX_MAIN, STREAM_INDEX_SCREEN }

class AudioPropertiesInfo(val linearVolume: Int)

class LocalAudioPropertiesInfo(val streamIndex: StreamIndex, val audioPropertiesInfo: AudioPropertiesInfo)
