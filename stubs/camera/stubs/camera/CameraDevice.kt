// Stand-in for the camera hardware under Robolectric (a device, not rebuilt): a back and a front camera
// with the characteristics CameraX asks for, capture sessions that answer every request, and still
// images that hold a JPEG: the file named by the system property syrotor.camera.picture, else a
// plain solid frame encoded here. Test class path only.
package stubs.camera

import android.content.Context
import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession.CaptureCallback
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.impl.CameraMetadataNative
import android.os.Handler
import android.util.Range
import android.util.Size
import android.view.Surface
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.ReflectionHelpers

object CameraDevice {
    private val frameTime = AtomicLong(1_000_000L)
    @Volatile internal var stillTimestamp = 0L

    /** Adds the back ("0") and the front ("1") camera to the camera manager. */
    fun install(context: Context) {
        val manager = Shadow.extract<org.robolectric.shadows.ShadowCameraManager>(context.getSystemService(CameraManager::class.java))
        manager.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90))
        manager.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270))
    }

    /** The JPEG the camera sees: the named picture file, else a solid grey frame. */
    fun jpeg(): ByteArray {
        System.getProperty("syrotor.camera.picture")?.let { return File(it).readBytes() }
        val frame = BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB)
        frame.createGraphics().run {
            color = java.awt.Color(0x60, 0x7D, 0x8B)
            fillRect(0, 0, 640, 480)
        }
        return ByteArrayOutputStream().also { ImageIO.write(frame, "jpg", it) }.toByteArray()
    }

    internal fun nextTimestamp() = frameTime.addAndGet(33_000_000L)

    private fun characteristics(facing: Int, orientation: Int): CameraCharacteristics {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadow = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        val sizes = StreamConfigurationMapBuilder.newBuilder()
        for (format in intArrayOf(0x21, 0x22, 0x23)) {
            sizes.addOutputSize(format, Size(640, 480)).addOutputSize(format, Size(320, 240))
        }
        shadow.set(CameraCharacteristics.LENS_FACING, facing)
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation)
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build())
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1280, 720))
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, facing == CameraMetadata.LENS_FACING_BACK)
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AE_MODE_ON))
        shadow.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AF_MODE_OFF))
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, intArrayOf(CameraMetadata.CONTROL_AWB_MODE_AUTO))
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 0)
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 0)
        shadow.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AWB, 0)
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, Range(0, 0))
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 1f)
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, Range(1f, 1f))
        return characteristics
    }
}

/** Answers each capture request at once; a one-shot request also draws one frame into its image readers. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowAnsweringCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSessionImpl

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CaptureCallback?, handler: Handler?): Int =
        answer(listOf(request), callback, handler?.let { Executor(it::post) }, still = false)

    @Implementation
    override fun setSingleRepeatingRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?): Int =
        answer(listOf(request), callback, executor, still = false)

    @Implementation
    override fun capture(request: CaptureRequest, callback: CaptureCallback?, handler: Handler?): Int =
        answer(listOf(request), callback, handler?.let { Executor(it::post) }, still = true)

    @Implementation
    override fun captureSingleRequest(request: CaptureRequest, executor: Executor, callback: CaptureCallback?): Int =
        answer(listOf(request), callback, executor, still = true)

    @Implementation
    fun captureBurst(requests: List<CaptureRequest>, callback: CaptureCallback?, handler: Handler?): Int =
        answer(requests, callback, handler?.let { Executor(it::post) }, still = true)

    @Implementation
    fun captureBurstRequests(requests: List<CaptureRequest>, executor: Executor, callback: CaptureCallback?): Int =
        answer(requests, callback, executor, still = true)

    private fun answer(requests: List<CaptureRequest>, callback: CaptureCallback?, executor: Executor?, still: Boolean): Int {
        for (request in requests) {
            val timestamp = CameraDevice.nextTimestamp()
            // Every result names camera "0", even when the front camera "1" is in use, unlike the
            // framework, whose results belong to the session's own camera.
            val result = TotalCaptureResult("0", CameraMetadataNative(), request, 0, timestamp, emptyList(), 0, emptyArray())
            val metadata = ReflectionHelpers.getField<CameraMetadataNative>(result, "mResults")
            metadata.set(CaptureResult.SENSOR_TIMESTAMP, timestamp)
            metadata.set(CaptureResult.FLASH_MODE, request.get(CaptureRequest.FLASH_MODE) ?: CameraMetadata.FLASH_MODE_OFF)
            metadata.set(CaptureResult.FLASH_STATE, CameraMetadata.FLASH_STATE_READY)
            metadata.set(CaptureResult.CONTROL_AE_MODE, request.get(CaptureRequest.CONTROL_AE_MODE) ?: CameraMetadata.CONTROL_AE_MODE_ON)
            metadata.set(CaptureResult.CONTROL_AF_MODE, request.get(CaptureRequest.CONTROL_AF_MODE) ?: CameraMetadata.CONTROL_AF_MODE_OFF)
            metadata.set(CaptureResult.CONTROL_AWB_MODE, request.get(CaptureRequest.CONTROL_AWB_MODE) ?: CameraMetadata.CONTROL_AWB_MODE_AUTO)
            metadata.set(CaptureResult.CONTROL_AE_STATE, CameraMetadata.CONTROL_AE_STATE_CONVERGED)
            metadata.set(CaptureResult.CONTROL_AF_STATE, CameraMetadata.CONTROL_AF_STATE_INACTIVE)
            metadata.set(CaptureResult.CONTROL_AWB_STATE, CameraMetadata.CONTROL_AWB_STATE_CONVERGED)
            val deliver = Runnable {
                // The frame-number argument receives the timestamp here; the framework passes a
                // running frame counter.
                callback?.onCaptureStarted(session, request, timestamp, timestamp)
                callback?.onCaptureCompleted(session, request, result)
                if (still) {
                    CameraDevice.stillTimestamp = timestamp
                    request.targets.filter { it.javaClass.simpleName == "FakeSurface" }.forEach(::drawFrame)
                }
            }
            // With no handler or executor, the callbacks run synchronously inside the capture
            // call, whereas the framework would post them to the calling thread's looper.
            executor?.execute(deliver) ?: deliver.run()
        }
        // Every call returns 1, unlike the framework, which returns a distinct sequence ID for
        // each submission; onCaptureSequenceCompleted is never called.
        return 1
    }

    private fun drawFrame(surface: Surface) = surface.unlockCanvasAndPost(surface.lockCanvas(null))
}

/** A still image's one plane holds the camera's JPEG; its timestamp is that of the still capture. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowJpegSurfaceImage : ShadowImageReader.ShadowSurfaceImage() {
    @RealObject
    private lateinit var image: Any

    /**
     * The timestamp passed in is ignored: each image takes the timestamp of the most recent still
     * capture.
     */
    override fun setTimeStamp(timestamp: Long) = super.setTimeStamp(CameraDevice.stillTimestamp)

    @Implementation
    fun nativeCreatePlanes(numPlanes: Int, format: Int, dataspace: Long): Array<Any> {
        val planeClass = Class.forName("android.media.ImageReader\$SurfaceImage\$SurfacePlane")
        val constructor = planeClass.declaredConstructors.first { it.parameterCount == 4 }.apply { isAccessible = true }
        val jpeg = CameraDevice.jpeg()
        val plane = constructor.newInstance(image, 0, 0, ByteBuffer.wrap(jpeg))
        return (java.lang.reflect.Array.newInstance(planeClass, 1) as Array<Any>).also { it[0] = plane }
    }
}
