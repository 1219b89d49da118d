/*
 * Drives the device camera with CameraX. start fetches the process camera provider asynchronously,
 * then binds a preview drawn into the given PreviewView and a still-capture use case to the
 * lifecycle owner. bind fills the Camera and ImageCapture fields and stop clears them, so the
 * torch and capture calls only work between a successful start and the next stop. The lens choice
 * survives rebinds. Results come back through callbacks, and the asynchronous ones run on the main
 * executor.
 */
package com.syrotor.doubao.camera

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.core.TorchState
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import java.io.File

/** The local camera through CameraX: preview, torch, lens switch and still frames. Callbacks run on the main thread. */
class CameraController(
    private val context: Context,
    private val lifecycleOwner: LifecycleOwner,
    private val previewView: PreviewView,
) {
    /**
     * Every future listener and capture callback runs on this executor, so callers may touch views
     * from their callbacks.
     */
    private val mainExecutor = ContextCompat.getMainExecutor(context)
    private var cameraProvider: ProcessCameraProvider? = null
    private var camera: Camera? = null
    private var imageCapture: ImageCapture? = null
    /**
     * Starts on the back lens and is flipped by switchCamera. bind reads it each time, so a switch
     * made before start or after stop takes effect on the next bind.
     */
    private var lensFacing = CameraSelector.LENS_FACING_BACK

    fun start(onReady: () -> Unit, onError: (String) -> Unit) {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                val provider = future.get()
                cameraProvider = provider
                bind(provider)
                onReady()
            } catch (error: Exception) {
                // future.get() wraps a provider failure in an ExecutionException, so the cause's
                // message is tried first; exceptions thrown by bind also land here.
                onError("摄像头启动失败：${error.cause?.message ?: error.message}")
            }
        }, mainExecutor)
    }

    fun stop() {
        // The provider is kept, but nulling camera and imageCapture makes toggleTorch and
        // captureFrame report that the camera is not started until start runs again.
        cameraProvider?.unbindAll()
        camera = null
        imageCapture = null
    }

    fun toggleTorch(onSuccess: (Boolean) -> Unit, onError: (String) -> Unit) {
        val current = camera ?: return onError("摄像头未启动")
        if (!current.cameraInfo.hasFlashUnit()) return onError("当前摄像头没有补光灯")
        // A torch state that is not yet known (null) counts as off, so the first toggle turns the
        // light on; ON turns it off, and onSuccess receives the new state.
        val enable = current.cameraInfo.torchState.value != TorchState.ON
        val future = current.cameraControl.enableTorch(enable)
        future.addListener({
            runCatching { future.get() }
                .onSuccess { onSuccess(enable) }
                .onFailure { onError("补光灯切换失败：${it.message}") }
        }, mainExecutor)
    }

    fun switchCamera(onError: (String) -> Unit) {
        val next = if (lensFacing == CameraSelector.LENS_FACING_BACK) CameraSelector.LENS_FACING_FRONT else CameraSelector.LENS_FACING_BACK
        val provider = cameraProvider
        // A lookup that throws counts as no such lens; with no provider yet, the check is skipped
        // and only the choice is recorded.
        if (provider != null && !runCatching { provider.hasCamera(selector(next)) }.getOrDefault(false)) {
            return onError("没有可切换的摄像头")
        }
        lensFacing = next
        // Rebinds only while a camera is bound; after stop, the new lens waits for the next start.
        if (provider != null && camera != null) {
            runCatching { bind(provider) }.onFailure { onError("摄像头切换失败：${it.message}") }
        }
    }

    fun captureFrame(outputDir: File, onSuccess: (File) -> Unit, onError: (String) -> Unit) {
        val capture = imageCapture ?: return onError("摄像头未启动，无法截取画面")
        outputDir.mkdirs()
        val file = File(outputDir, "frame_${System.currentTimeMillis()}.jpg")
        capture.takePicture(
            ImageCapture.OutputFileOptions.Builder(file).build(),
            mainExecutor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) = onSuccess(file)

                override fun onError(exception: ImageCaptureException) = onError("截取画面失败：${exception.message}")
            },
        )
    }

    private fun bind(provider: ProcessCameraProvider) {
        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView.surfaceProvider)
        val capture = ImageCapture.Builder().build()
        provider.unbindAll()
        // unbindAll runs first, so only this preview and capture pair stays bound; imageCapture is
        // set only after binding succeeds.
        camera = provider.bindToLifecycle(lifecycleOwner, selector(lensFacing), preview, capture)
        imageCapture = capture
    }

    private fun selector(lens: Int) = CameraSelector.Builder().requireLensFacing(lens).build()
}
