/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM on a background thread and turns each buffer
 * it reads into a loudness level, which it passes to the callback on the main thread. start()
 * creates a worker that first waits for any earlier worker to finish, then opens a recorder and
 * reads in a loop until the running flag is cleared or a newer worker replaces it. stop() clears
 * the flag and interrupts the worker. The flag and the worker reference are shared between the
 * caller's thread and the workers. Only the current worker resets the flag when it exits.
 */
package com.syrotor.doubao

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.util.Log
import kotlin.math.log10
import kotlin.math.sqrt

class AudioLevelMeter(
    private val onLevel: (Float) -> Unit
) {
    private val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var running = false
    @Volatile
    private var worker: Thread? = null

    fun start() {
        if (running) return

        val sampleRate = 16000
        val channelConfig = AudioFormat.CHANNEL_IN_MONO
        val audioFormat = AudioFormat.ENCODING_PCM_16BIT
        val minBuffer = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
        if (minBuffer <= 0) {
            Log.w(TAG, "invalid min buffer size=$minBuffer")
            return
        }

        // The buffer is at least 3200 bytes, which is 100 ms of audio at 16000 samples per second
        // and 2 bytes per sample. It holds bufferSize / 2 samples.
        val bufferSize = minBuffer.coerceAtLeast(3200)
        running = true
        // A stopped worker may still be reading; the new one waits until it has released its
        // recorder, and a replaced worker neither reads on nor clears the flag.
        val previous = worker
        worker = Thread {
            var recorder: AudioRecord? = null
            try {
                // The wait happens on the new thread, so start() itself never blocks on the
                // earlier worker.
                previous?.join()
                recorder = AudioRecord(
                    MediaRecorder.AudioSource.VOICE_RECOGNITION,
                    sampleRate,
                    channelConfig,
                    audioFormat,
                    bufferSize
                )
                if (recorder.state != AudioRecord.STATE_INITIALIZED) {
                    Log.w(TAG, "audio record not initialized")
                    // The identity check keeps a worker that has already been replaced from
                    // clearing the flag that a newer start() has set.
                    if (worker === Thread.currentThread()) running = false
                    return@Thread
                }

                val buffer = ShortArray(bufferSize / 2)
                recorder.startRecording()
                while (running && worker === Thread.currentThread()) {
                    val read = recorder.read(buffer, 0, buffer.size)
                    if (read > 0) {
                        val level = calculateLevel(buffer, read)
                        mainHandler.post {
                            // The flag is checked again on the main thread, so levels that were
                            // queued just before stop() are dropped.
                            if (running) onLevel(level)
                        }
                    }
                }
            } catch (error: Throwable) {
                Log.w(TAG, "audio meter failed", error)
            } finally {
                // stop() is wrapped in runCatching so that release() still runs if stopping
                // throws.
                runCatching {
                    if (recorder?.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        recorder.stop()
                    }
                }
                recorder?.release()
                if (worker === Thread.currentThread()) running = false
            }
        }
        worker?.start()
    }

    fun stop() {
        running = false
        // The worker is kept, so that the next start() can wait for it.
        worker?.interrupt()
    }

    // RMS in dBFS shifted by 60 and clamped to 0..12.
    private fun calculateLevel(buffer: ShortArray, read: Int): Float {
        var sum = 0.0
        for (index in 0 until read) {
            val value = buffer[index].toDouble()
            sum += value * value
        }
        // This is reached only when read > 0, so the division always has a non-zero divisor.
        val rms = sqrt(sum / read)
        // The floor of 0.0001 keeps log10 away from zero and maps silence to -80 dB. For example,
        // an RMS of 100 gives 100 / 32767 ≈ 0.00305, which is about -50.3 dB and returns 9.7.
        val normalized = (rms / 32767.0).coerceAtLeast(0.0001)
        val db = 20.0 * log10(normalized)
        // The result clamps to 0 at -60 dBFS or quieter. It reaches 12 from -48 dBFS upward, which
        // is an RMS of about 130.
        return (db + 60.0).toFloat().coerceIn(0f, 12f)
    }

    companion object {
        private const val TAG = "CoalAudioMeter"
    }
}
