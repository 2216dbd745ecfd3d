// Stand-in for the camera device behind the QR scanner: CameraX needs a phone's camera service, which
// Robolectric has not. These shadows (registered in robolectric.properties) keep the project's path —
// ProcessCameraProvider.getInstance, bindToLifecycle with a Preview and an ImageAnalysis, the analyzer on the
// executor the scanner gives it — and hand the analyzer one frame of what the camera sees (inView): a YUV frame
// whose luminance plane holds the QR code of that text, drawn by zxing, or a blank frame.
package stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraConfig
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow

@Implements(ProcessCameraProvider::class)
class ProcessCameraProviderShadow {
    /** CameraX's start-up would look for the camera service: here the provider is ready at once. */
    @Implementation fun initAsync(context: Context): ListenableFuture<Void?> = Futures.immediateFuture(null)

    @Implementation fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
        bound += useCases
        // Unlike CameraX, which keeps sending frames while the use case is bound, this hands each
        // analyzer one frame at bind time, and none if no analyzer is set yet.
        useCases.filterIsInstance<ImageAnalysis>().forEach { Shadow.extract<ImageAnalysisShadow>(it).deliver(QrFrame(inView)) }
        return StandInCamera
    }

    @Implementation fun unbind(vararg useCases: UseCase) {
        bound -= useCases.toSet()
    }

    @Implementation fun unbindAll() = bound.clear()

    companion object {
        /** The text of the QR code in front of the camera; null shows it nothing to read. */
        @Volatile var inView: String? = null

        /** The use cases bound to the camera now. */
        val bound = CopyOnWriteArrayList<UseCase>()

        @JvmStatic @Resetter fun reset() {
            inView = null
            bound.clear()
        }
    }
}

@Implements(ImageAnalysis::class)
class ImageAnalysisShadow {
    private var executor: Executor? = null
    private var analyzer: ImageAnalysis.Analyzer? = null

    @Implementation fun setAnalyzer(executor: Executor, analyzer: ImageAnalysis.Analyzer) {
        this.executor = executor
        this.analyzer = analyzer
    }

    /** Hands [frame] to the analyzer on its executor, as the camera pipeline does. */
    fun deliver(frame: ImageProxy) {
        val analyzer = analyzer ?: return
        executor?.execute { analyzer.analyze(frame) }
    }
}

private object StandInCamera : Camera {
    override fun getCameraControl(): CameraControl = throw UnsupportedOperationException("The camera stand-in has no controls")
    override fun getCameraInfo(): CameraInfo = throw UnsupportedOperationException("The camera stand-in has no camera info")
    override fun getExtendedConfig(): CameraConfig = throw UnsupportedOperationException("The camera stand-in has no config")
}

/** A square YUV_420_888 frame: white luminance with the QR code of [text] in black, grey chroma. */
private class QrFrame(text: String?) : ImageProxy {
    private val size = 480
    private val luminance = ByteArray(size * size) { 0xFF.toByte() }.also { plane ->
        if (text != null) {
            val matrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size)
            for (i in plane.indices) if (matrix[i % size, i / size]) plane[i] = 0
        }
    }
    private val planes = arrayOf<ImageProxy.PlaneProxy>(plane(luminance, size), plane(ByteArray(size * size / 4) { 0x80.toByte() }, size / 2), plane(ByteArray(size * size / 4) { 0x80.toByte() }, size / 2))
    private var crop = Rect(0, 0, size, size)

    /**
     * Closing does nothing here; in CameraX it releases the frame back to the pipeline for the
     * next one.
     */
    override fun close() = Unit
    override fun getCropRect(): Rect = crop
    override fun setCropRect(rect: Rect?) {
        crop = rect ?: Rect(0, 0, size, size)
    }
    override fun getFormat(): Int = ImageFormat.YUV_420_888
    override fun getHeight(): Int = size
    override fun getWidth(): Int = size
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = planes
    override fun getImage(): Image? = null
    override fun getImageInfo(): ImageInfo = object : ImageInfo {
        override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
        override fun getTimestamp(): Long = 0L
        override fun getRotationDegrees(): Int = 0
        override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
    }

    private fun plane(bytes: ByteArray, rowStride: Int) = object : ImageProxy.PlaneProxy {
        private val buffer = ByteBuffer.wrap(bytes)
        override fun getRowStride(): Int = rowStride
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = buffer
    }
}
