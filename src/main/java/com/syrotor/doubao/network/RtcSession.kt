/*
 * Carries one RTC session: app, room, user and task ids, the token, the agent start result and a
 * message.
 */
package com.syrotor.doubao.network

data class RtcSession(
    val appId: String,
    val roomId: String,
    val userId: String,
    val token: String,
    val taskId: String,
    val serverName: String,
    val agentStarted: Boolean,
    val agentError: String,
    val message: String
)
