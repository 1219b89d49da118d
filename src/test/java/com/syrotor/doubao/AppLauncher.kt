/*
 * Runs the real app once from the command line. It starts the Python backend script on a free
 * local port, waits for it to accept connections, prepares Host with that URL and launches
 * MainActivity. It then plays the semicolon-separated actions from -Dactions one by one. After
 * each action it lets the app settle and prints the visible screen, any new toast and the open
 * dialog; the draw variant finally renders the screen to a PNG. The backend process is killed and
 * its log printed however the run ends.
 */
package com.syrotor.doubao

import android.app.AlertDialog
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.SpeechRecognizer
import android.view.KeyEvent
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import stubs.camera.ShadowAnsweringCaptureSession
import stubs.camera.ShadowJpegSurfaceImage
import java.io.File
import java.net.ServerSocket
import java.net.Socket

/**
 * Not a test (the test run leaves it out): starts the app in its host, Robolectric, against the
 * backend stand-in, does the user's actions (-Dactions, see README) and prints the screen after each.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowAnsweringCaptureSession::class, ShadowJpegSurfaceImage::class], qualifiers = "w360dp-h640dp")
class AppLauncher {
    /**
     * Compared by identity, so each toast is printed once and not again after every later action.
     */
    private var lastToast: Any? = null

    @Test
    fun run() = start(picture = null)

    /** The same run under native graphics, which draws the real views into -Dscreenshot (default screen.png). */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun draw() = start(picture = File(System.getProperty("screenshot", "screen.png")))

    private fun start(picture: File?) {
        // Port 0 lets the system pick a free port; the socket is closed at once so the script can
        // bind it.
        val port = ServerSocket(0).use { it.localPort }
        val log = File.createTempFile("backend", ".log")
        val backend = ProcessBuilder("python3", "stubs/backend/server.py", "$port").redirectErrorStream(true).redirectOutput(log).start()
        try {
            var tries = 0
            // Polls every 100 ms while the port refuses connections. tries++ is only checked after
            // a failure, so there are at most 50 waits, about 5 s, and then the run goes on
            // regardless.
            while (runCatching { Socket("127.0.0.1", port).close() }.isFailure && tries++ < 50) Thread.sleep(100)
            Host.prepare("http://127.0.0.1:$port", System.getProperty("permissions") != "deny")
            val activity = Host.launch()
            Host.settle(activity, 3000)
            show(activity, "start")
            // Example: -Dactions="tap:上传;say:电机异响;key:F1" yields the verb tap with the argument
            // 上传, and so on; a bare verb gets an empty argument.
            for (action in System.getProperty("actions", "").split(';').filter { it.isNotBlank() }) {
                val verb = action.substringBefore(':')
                val argument = action.substringAfter(':', "")
                when (verb) {
                    "tap" -> Host.tap(activity, argument)
                    "say", "sayerror" -> {
                        // Only a recognizer created by this mic tap is fed; if the tap stopped
                        // listening instead, no recognizer is new and nothing is heard.
                        val before = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
                        Host.tap(activity, "麦克风")
                        Host.settle(activity, 200)
                        ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.takeIf { it !== before }?.let { recognize(it, verb == "say", argument) }
                    }
                    "type" -> Host.findInput(dialog()?.window?.decorView)?.setText(argument)
                    "press" -> dialog()?.let { listOf(it.getButton(AlertDialog.BUTTON_POSITIVE), it.getButton(AlertDialog.BUTTON_NEGATIVE)) }
                        ?.firstOrNull { it.text == argument }?.performClick()
                    "key" -> activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.keyCodeFromString("KEYCODE_$argument")))
                    else -> println("unknown action: $action")
                }
                // The mic tap gets 4000 ms, longer than the 3.5 s after which ControllersTest
                // expects an unanswered recognizer to report no response.
                Host.settle(activity, if (action == "tap:麦克风") 4000 else 2500)
                show(activity, action)
            }
            picture?.let { file ->
                val bitmap = Bitmap.createBitmap(activity.screen.width, activity.screen.height, Bitmap.Config.ARGB_8888)
                activity.screen.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screen picture: ${file.absolutePath}")
            }
            // This sits inside the try, so it is skipped when the run fails; the backend is still
            // destroyed below.
            Host.shutdown()
        } finally {
            backend.destroy()
            println("== backend stand-in log ==\n" + log.readText())
        }
    }

    // The phone's recognizer: ready, speech, a few levels, then the phrase; or the error code given.
    private fun recognize(recognizer: SpeechRecognizer, heard: Boolean, argument: String) {
        // Reaches the RecognitionListener that the app gave the recognizer through Robolectric's
        // internal state object, using the method and field names given here.
        val state = ReflectionHelpers.callInstanceMethod<Any>(org.robolectric.Shadows.shadowOf(recognizer), "getState")
        val listener = ReflectionHelpers.getField<RecognitionListener>(state, "recognitionListener")
        // For sayerror the argument is the numeric SpeechRecognizer error code, such as
        // sayerror:99.
        if (!heard) return listener.onError(argument.toInt())
        listener.onReadyForSpeech(Bundle())
        listener.onBeginningOfSpeech()
        listOf(3f, 8f, 5f).forEach(listener::onRmsChanged)
        listener.onEndOfSpeech()
        listener.onResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(argument)) })
    }

    private fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    private fun show(activity: MainActivity, after: String) {
        println("== screen after $after ==")
        Host.describe(activity.screen).forEach { println("  $it") }
        val toast = ShadowToast.getLatestToast()
        if (toast != null && toast !== lastToast) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
        lastToast = toast
        dialog()?.let { println("  dialog: " + Host.describe(it.window!!.decorView).joinToString(" | ")) }
    }
}
