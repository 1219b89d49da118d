/*
 * Holds one parsed video-chat reply and builds its display text: the summary (or the answer when
 * the summary is blank), then the safety message, then up to three steps.
 */
package com.syrotor.doubao.network

data class VideoChatResponse(
    val requestId: String,
    val sessionId: String,
    val answer: String,
    val summary: String,
    val steps: List<String>,
    val needRetake: Boolean,
    val safetyWarning: Boolean,
    val safetyMessage: String,
    val confidence: String
) {
    fun displayText(): String {
        // Steps are already non-blank, so stepText is blank only when the list is empty.
        val stepText = steps.take(3).joinToString("\n")
        return buildString {
            append(summary.ifBlank { answer })
            if (safetyWarning && safetyMessage.isNotBlank()) {
                append("\n\n")
                append(safetyMessage)
            }
            if (stepText.isNotBlank()) {
                append("\n\n")
                append(stepText)
            }
        }
    }
}
