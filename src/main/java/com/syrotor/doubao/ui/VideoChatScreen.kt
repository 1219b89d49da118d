/*
 * Builds the whole screen as a FrameLayout whose children stack in the order they are added: two
 * full-screen previews, of which setRtcPreviewEnabled keeps exactly one visible, then the top
 * button row and the bottom column. Callers drive it only through the setters and the click
 * setters. The setters change text, visibility and the buttons' selected and activated flags.
 * Those flags pick the button colours, and Host.describe reads them back as listening and on.
 */
package com.syrotor.doubao.ui

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.view.Gravity
import android.view.TextureView
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import androidx.camera.view.PreviewView

/**
 * The one screen, built in code: camera preview behind, the text question, more and close buttons
 * on top, status, error, answer and the voice level meter above the bottom row of buttons.
 */
class VideoChatScreen(context: Context) : FrameLayout(context) {
    val previewView = PreviewView(context).apply {
        // COMPATIBLE makes the preview render through a TextureView rather than a SurfaceView.
        implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    }
    /**
     * Exposed so the RTC side can draw into it; it stays hidden until setRtcPreviewEnabled(true).
     */
    val rtcPreviewView = TextureView(context).apply { visibility = View.GONE }

    private val statusText = label(Color.WHITE, PANEL_COLOR)
    private val errorText = label(Color.WHITE, ERROR_COLOR).apply { visibility = View.GONE }
    private val answerText = label(Color.BLACK, ANSWER_COLOR)
    /**
     * Wraps the answer so that long answers scroll inside the fixed 220 dp slot set in init.
     */
    private val answerPanel = ScrollView(context).apply {
        visibility = View.GONE
        addView(answerText)
    }
    private val levelMeter = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        // Twelve levels of ten steps each, so progress holds tenths: level 6 becomes 60 and reads
        // back as 6.0.
        max = LEVEL_STEPS * 12
    }

    private val textButton = button("字")
    private val moreButton = button("更多")
    private val closeButton = button("关闭")
    private val micButton = button("麦克风")
    private val uploadButton = button("上传")
    private val videoButton = button("视频")
    private val torchButton = button("补光灯")
    private val flipButton = button("翻转")

    init {
        setBackgroundColor(Color.BLACK)
        addView(previewView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(rtcPreviewView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(row(textButton, moreButton, closeButton), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.TOP))
        val bottom = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(statusText)
            addView(errorText)
            // The fixed height makes a long answer scroll instead of pushing the meter and buttons
            // off the screen.
            addView(answerPanel, LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(220)))
            addView(levelMeter)
            addView(row(micButton, uploadButton, videoButton, torchButton, flipButton))
        }
        addView(bottom, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
    }

    fun setRtcPreviewEnabled(enabled: Boolean) {
        rtcPreviewView.visibility = if (enabled) View.VISIBLE else View.GONE
        previewView.visibility = if (enabled) View.GONE else View.VISIBLE
    }

    fun setStatus(text: String) {
        statusText.text = text
    }

    fun showError(text: String) {
        // Clears the mic's listening highlight; an answer already shown stays visible below the
        // error.
        micButton.isSelected = false
        errorText.text = text
        errorText.visibility = View.VISIBLE
    }

    fun showAnswer(text: String) {
        errorText.visibility = View.GONE
        answerText.text = text
        answerPanel.visibility = View.VISIBLE
        // A new answer starts at its top even if the previous one was scrolled.
        answerPanel.scrollTo(0, 0)
    }

    fun clearAnswer() {
        errorText.visibility = View.GONE
        answerText.text = ""
        answerPanel.visibility = View.GONE
    }

    fun setListening(listening: Boolean) {
        micButton.isSelected = listening
        // Passing false leaves the status text unchanged.
        if (listening) setStatus("正在启动语音识别...")
    }

    fun setReadyToSpeak() = setStatus("请说出你的问题")

    fun setSpeechDetected() = setStatus("正在听...")

    fun setRecognizing() {
        micButton.isSelected = false
        setStatus("正在识别...")
    }

    /** Takes meter levels 0..12 and raw recognizer dB values alike, so it clamps to 0..12. */
    fun setVoiceLevel(level: Float) {
        // Example: 5.9 gives progress 59; a raw -2 dB gives 0, and 15 dB gives the maximum of 120.
        levelMeter.progress = (level.coerceIn(0f, 12f) * LEVEL_STEPS).toInt()
    }

    fun setRtcMicEnabled(enabled: Boolean) {
        // Activated paints the button green, which Host.describe reports as on; selected
        // (listening) is a separate flag and wins in the colour.
        micButton.isActivated = enabled
    }

    fun setVideoEnabled(enabled: Boolean) {
        videoButton.isActivated = enabled
    }

    /**
     * Each click setter replaces any earlier listener on that button rather than adding one.
     */
    fun setOnMicClick(action: () -> Unit) = micButton.setOnClickListener { action() }

    fun setOnUploadClick(action: () -> Unit) = uploadButton.setOnClickListener { action() }

    fun setOnVideoClick(action: () -> Unit) = videoButton.setOnClickListener { action() }

    fun setOnCloseClick(action: () -> Unit) = closeButton.setOnClickListener { action() }

    fun setOnTorchClick(action: () -> Unit) = torchButton.setOnClickListener { action() }

    fun setOnFlipClick(action: () -> Unit) = flipButton.setOnClickListener { action() }

    fun setOnTextClick(action: () -> Unit) = textButton.setOnClickListener { action() }

    fun setOnMoreClick(action: () -> Unit) = moreButton.setOnClickListener { action() }

    /**
     * toInt truncates: 220 dp at density 2.625 is 577.5 px, stored as 577.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private fun label(textColor: Int, background: Int) = TextView(context).apply {
        setTextColor(textColor)
        setBackgroundColor(background)
        textSize = 16f
        setPadding(dp(12), dp(6), dp(12), dp(6))
    }

    // Plain placeholder art: one solid rounded shape per state, listening (selected) orange,
    // on (activated) green, pressed lighter, otherwise dark grey; white words stay readable on all.
    private fun button(word: String) = Button(context).apply {
        text = word
        isAllCaps = false
        // A zero minimum width lets five weighted buttons share a narrow row equally.
        minWidth = 0
        setPadding(dp(2), dp(8), dp(2), dp(8))
        setTextColor(Color.WHITE)
        // A StateListDrawable uses the first state set that matches. So selected beats activated,
        // activated beats pressed, and the empty set, added last, catches everything else.
        background = StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_selected), shape(0xFFEF6C00.toInt()))
            addState(intArrayOf(android.R.attr.state_activated), shape(0xFF2E7D32.toInt()))
            addState(intArrayOf(android.R.attr.state_pressed), shape(0xFF78909C.toInt()))
            addState(intArrayOf(), shape(0xFF37474F.toInt()))
        }
    }

    private fun shape(color: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(12).toFloat()
    }

    private fun row(vararg buttons: Button) = LinearLayout(context).apply {
        setPadding(dp(8), dp(8), dp(8), dp(8))
        buttons.forEach {
            // Width 0 with weight 1 splits the row evenly, whatever the lengths of the words.
            addView(it, LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f).apply { setMargins(dp(4), 0, dp(4), 0) })
        }
    }

    companion object {
        private const val LEVEL_STEPS = 10
        /**
         * These are ARGB colours; an alpha below FF keeps the panels see-through over the preview.
         */
        private const val PANEL_COLOR = 0xAA000000.toInt()
        private const val ERROR_COLOR = 0xEEC62828.toInt()
        private const val ANSWER_COLOR = 0xEEFFFFFF.toInt()
    }
}
