// Stand-in for the veRTC Android SDK's types (com.ss.bytertc.engine.type), which no registry here serves.
package com.ss.bytertc.engine.type

enum class ChannelProfile { CHANNEL_PROFILE_COMMUNICATION }

enum class MediaStreamType { RTC_MEDIA_STREAM_TYPE_AUDIO, RTC_MEDIA_STREAM_TYPE_VIDEO }

class LocalStreamStats

class RTCRoomStats
