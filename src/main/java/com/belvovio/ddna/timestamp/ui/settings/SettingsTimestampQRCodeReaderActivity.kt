/*
 * Scans a QR code with the camera and opens the provider edit screen with a provider built from
 * the code's text. Setup in initDetectorsAndSources needs the camera permission. Without it, the
 * preview is hidden and the permission is requested; a grant runs the same setup again, and a
 * denial closes the screen. After setup, the surface callback starts and stops the camera along
 * with the preview surface. The detector's processor acts on the first QR code it sees and then
 * finishes this screen.
 */
package com.belvovio.ddna.timestamp.ui.settings

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.SparseArray
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import androidx.core.app.ActivityCompat
import com.belvovio.bit4signtool.timestamp.models.TimestampProviderModel
import com.belvovio.ddna.timestamp.R
import com.belvovio.ddna.view.BaseActivity
import com.google.android.gms.vision.CameraSource
import com.google.android.gms.vision.Detector
import com.google.android.gms.vision.barcode.Barcode
import com.google.android.gms.vision.barcode.BarcodeDetector
import java.io.IOException

class SettingsTimestampQRCodeReaderActivity : BaseActivity() {
    private lateinit var barcodeDetector: BarcodeDetector
    private lateinit var cameraSource: CameraSource
    private var intentData = ""
    private val REQUEST_CODE_CAMERA_PERMISSION = 20001
    private var barcodeDetected = false

    companion object {
        fun newIntent(context: Context) =
            Intent(context, SettingsTimestampQRCodeReaderActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings_timestamp_qrcode_reader)
        initDetectorsAndSources()
    }

    override fun onResume() {
        super.onResume()
        hideNavigationBar()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Camera and detector exist only once the camera permission was granted
        if (::cameraSource.isInitialized) {
            cameraSource.release()
        }
        if (::barcodeDetector.isInitialized) {
            barcodeDetector.release()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        when (requestCode) {
            REQUEST_CODE_CAMERA_PERMISSION -> {
                // An empty result array, as when the request is interrupted, is handled the same
                // as a denial and closes the screen.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initDetectorsAndSources()
                }
                else {
                    finish()
                }
            }
        }
    }

    private fun initDetectorsAndSources() {
        if(checkCameraPermissions()) {
            // Only the QR code format is decoded; other barcodes in view are ignored.
            barcodeDetector = BarcodeDetector.Builder(this).setBarcodeFormats(Barcode.QR_CODE).build()
            // 1920x1080 is only the requested preview size; the camera source may pick a nearby
            // supported size.
            cameraSource = CameraSource.Builder(this, barcodeDetector)
                .setRequestedPreviewSize(1920, 1080)
                .setAutoFocusEnabled(true).build()

            findViewById<SurfaceView>(R.id.surfaceView).holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                    try {
                        // A failed start is only logged, which leaves a blank preview until the
                        // surface is created again.
                        cameraSource.start(findViewById<SurfaceView>(R.id.surfaceView).holder)
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }
                }

                override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {}

                override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                    // Stopping here and starting in surfaceCreated ties the camera to the lifetime
                    // of the preview surface.
                    cameraSource.stop()
                }
            })

            barcodeDetector.setProcessor(object : Detector.Processor<Barcode> {
                override fun release() {}
                override fun receiveDetections(detectionResults: Detector.Detections<Barcode>) {
                    val barCodes: SparseArray<Barcode> = detectionResults.detectedItems
                    // Only the first code of the first non-empty detection is used. Setting
                    // barcodeDetected keeps later frames that still contain a code from reaching
                    // showProviderData again.
                    if (barCodes.size() != 0 && !barcodeDetected) {
                        barcodeDetected = true
                        intentData = barCodes.valueAt(0).displayValue
                        showProviderData(TimestampProviderModel.createFromJsonString(intentData))
                    }
                }
            })

            // The view is made visible after the callback is registered, so the callback sees the
            // surface creation that starts the camera.
            findViewById<SurfaceView>(R.id.surfaceView).visibility = View.VISIBLE
        }
        else {
            findViewById<SurfaceView>(R.id.surfaceView).visibility = View.INVISIBLE
            requestCameraPermissions()
        }
    }

    private fun checkCameraPermissions() =
        ActivityCompat.checkSelfPermission(
            this@SettingsTimestampQRCodeReaderActivity,
            Manifest.permission.CAMERA
        ) == PackageManager.PERMISSION_GRANTED

    private fun requestCameraPermissions() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_CODE_CAMERA_PERMISSION
        )
    }

    private fun showProviderData(data: TimestampProviderModel) {
        // Finishing here means that going back from the edit screen skips the scanner, and
        // onDestroy releases the camera and the detector.
        startActivity(SettingsEditTimestampActivity.newIntent(this, data))
        finish()
    }


}
