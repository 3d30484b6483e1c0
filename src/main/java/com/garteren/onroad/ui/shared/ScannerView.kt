package com.garteren.onroad.ui.shared

import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import com.google.zxing.PlanarYUVLuminanceSource

/**
 * Live QR scanner on the framework camera (android.hardware.Camera; no camera library is in the
 * build). The preview goes to a TextureView and each preview frame (NV21) is decoded with ZXing.
 * A decoded text is passed to onScanned once, until another text is read. The caller checks the
 * CAMERA permission first; the camera is released when the view leaves composition.
 */
@Suppress("DEPRECATION")
@Composable
fun ScannerView(onScanned: (String) -> Unit) {
    // The listener is built once in factory, so it reads onScanned through this state to always
    // reach the latest callback.
    val currentOnScanned = rememberUpdatedState(onScanned)
    // Single-slot arrays let the listener and onDispose share the camera and the last text without
    // causing recomposition.
    val holder = remember { arrayOfNulls<Camera>(1) }
    val lastText = remember { arrayOfNulls<String>(1) }

    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            TextureView(context).apply {
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        // Camera.open() returns null when there is no back-facing camera; then no
                        // preview starts and nothing is held.
                        val camera = Camera.open() ?: return
                        holder[0] = camera
                        // This turns only the on-screen preview; callback frames stay in sensor
                        // orientation.
                        camera.setDisplayOrientation(90)
                        camera.setPreviewTexture(surface)
                        camera.setPreviewCallback { data, cam ->
                            val size = cam.parameters.previewSize
                            // Only the Y plane is read, the first width*height bytes of NV21. The
                            // crop is the whole frame, not mirrored.
                            val text = decodeQr(
                                PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
                            )
                            // The same text in consecutive frames is reported once; a different
                            // text, or the first one again after it, is reported anew.
                            if (text != null && text != lastText[0]) {
                                lastText[0] = text
                                currentOnScanned.value(text)
                            }
                        }
                        camera.startPreview()
                    }

                    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

                    // Returning true lets the view release the SurfaceTexture; the camera itself
                    // is released only in onDispose.
                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
                }
            }
        }
    )

    DisposableEffect(Unit) {
        onDispose {
            holder[0]?.apply {
                // The callback is cleared before stop and release so no frame reaches a released
                // camera.
                setPreviewCallback(null)
                stopPreview()
                release()
            }
            holder[0] = null
        }
    }
}
